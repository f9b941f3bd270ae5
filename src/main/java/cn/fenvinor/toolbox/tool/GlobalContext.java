/*
 * Process-wide lazy singleton that records, as bit flags, which of power on/off, screen on/off and
 * regular restart are marked active, plus the time of the latest enter.
 */
package cn.fenvinor.toolbox.tool;

import android.os.SystemClock;
import android.util.Log;

public class GlobalContext {
    public static final int POWER_ON_OFF = 1;
    public static final int SCREEN_ON_OFF = 1<<1;
    public static final int RESTART_REGULARLY = 1<<2;
    private static final String TAG = "GlobalContext";
    private int mActivities;
    private long mLastEnterTimer;

    private static volatile GlobalContext sInstance;

    private GlobalContext() {
    }

    public static GlobalContext getInstance() {
        if (sInstance == null) {
            synchronized (GlobalContext.class) {
                if (sInstance == null) {
                    sInstance = new GlobalContext();
                }
            }
        }
        return sInstance;
    }

    /**
     * Flags combine: enter(POWER_ON_OFF | SCREEN_ON_OFF) sets 3, and a later exit(POWER_ON_OFF)
     * leaves 2.
     */
    public void enter(int act) {
        mActivities |= act;
        mLastEnterTimer = SystemClock.elapsedRealtime();
        Log.d(TAG, "activities + " + act + " >> " + mActivities);
    }

    public void exit(int act) {
        mActivities &= ~act;
        Log.d(TAG, "activities - " + act + " >> " + mActivities);
    }

    private static final int MAX_MODIFY_TIME = 1000 * 60 * 15;

    /**
     * True only while some flag is set and the last enter was under 15 minutes (900000 ms) ago; a
     * flag that is never exited stops counting after that.
     */
    public boolean isModifying() {
        return mActivities != 0 && SystemClock.elapsedRealtime() - mLastEnterTimer < MAX_MODIFY_TIME;
    }

}
