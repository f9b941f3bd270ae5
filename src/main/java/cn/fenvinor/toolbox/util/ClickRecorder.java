/*
 * Tracks click times with SystemClock.elapsedRealtime to throttle repeated taps; isTooFast checks
 * the gap since the last click, and isTooManyTimes checks for a burst among the last 16 clicks,
 * with both updating the shared last-click time.
 */
package cn.fenvinor.toolbox.util;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;

public class ClickRecorder {
    private static final String TAG = "ClickRecorder";
    private long mLastClick;
    private List<Long> mTimeLine = new LinkedList<>();

    public void reset() {
        mLastClick = 0;
        mTimeLine.clear();
    }

    /**
     * Right after construction or reset, mLastClick is 0, so the gap is the whole time since boot.
     */
    public boolean isTooFast(int interval) {
        long currTime = SystemClock.elapsedRealtime();
        boolean isTooFast = (currTime - mLastClick) < interval;
        mLastClick = currTime;
        return isTooFast;
    }

    public boolean isTooManyTimes(int times, int intervalMs) {
        boolean manyTimes = false;
        long currTime = SystemClock.elapsedRealtime();
        mTimeLine.add(currTime);
        // 最多保留最近 16 次点击
        while (mTimeLine.size() > 16) {
            mTimeLine.remove(0);
        }
        // Looks back `times` clicks, counting the current one: with times 3 and intervalMs 1000,
        // clicks at 0, 400 and 800 ms give 800 - 0 < 1000, so the result is true.
        if (mTimeLine.size() - times >= 0) {
            long past = mTimeLine.get(mTimeLine.size() - times);
            manyTimes = currTime - past < intervalMs;
        }
        mLastClick = currTime;
        return manyTimes;
    }
}
