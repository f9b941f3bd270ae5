/*
 * Converts one day's on/off schedule between the SDK transfer form and the config model.
 * `dailyMode` 0 means timed on/off pairs, 1 means on all day, and 2 means off all day. Times are
 * converted with `TimeUtils.HHmmToInt` going in and `formatHHmm` going out.
 */
package cn.fenvinor.toolbox.util;

import cn.fenvinor.toolbox.model.aidl.SdkConfigs;
import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;

import java.util.ArrayList;
import java.util.List;

public class DataModelTransformUtils {
    public static OnOffTimeOfDay toOnOffTimeOfDay(SdkConfigs.OnOffTimeOfDay onOffTimeOfDay) {
        OnOffTimeOfDay day = new OnOffTimeOfDay();
        // A day left out of the schedule has no plan.
        if (onOffTimeOfDay == null) {
            return day;
        }
        // Any mode other than 0, 1 or 2 leaves the day as a fresh `OnOffTimeOfDay` with no flags
        // or times set.
        if (onOffTimeOfDay.dailyMode == 0) {
            day.setAllDayOn(false);
            day.setAllDayOff(false);

            List<OnOffTime> times = new ArrayList<>();
            // A mode 0 day without onOffTimes has no pairs.
            if (onOffTimeOfDay.onOffTimes != null) {
                for (SdkConfigs.OnOffTime t : onOffTimeOfDay.onOffTimes) {
                    OnOffTime item = new OnOffTime(TimeUtils.HHmmToInt(t.on), TimeUtils.HHmmToInt(t.off));
                    times.add(item);
                }
            }

            day.setOnOffTimes(times);
        } else if (onOffTimeOfDay.dailyMode == 1) {
            day.setAllDayOn(true);
            day.setAllDayOff(false);
        } else if (onOffTimeOfDay.dailyMode == 2) {
            day.setAllDayOff(true);
            day.setAllDayOn(false);
        }

        return day;
    }

    public static SdkConfigs.OnOffTimeOfDay toSdkOnOffTimeOfDay(String week, OnOffByWeek byWeek) {
        // `byWeek` must return a day for `week`, because a null day throws at `isAllDayOn`.
        OnOffTimeOfDay day = byWeek.getDayOfWeek(week);

        SdkConfigs.OnOffTimeOfDay record = new SdkConfigs.OnOffTimeOfDay();

        // If both flags are set, all-day on wins and the mode is 1.
        if (day.isAllDayOn()) {
            record.dailyMode = 1;
        } else if (day.isAllDayOff()) {
            record.dailyMode = 2;
        } else {
            record.dailyMode = 0;
        }

        // Pairs are copied for every mode, so a record in mode 1 or 2 can still carry on/off
        // times.
        List<SdkConfigs.OnOffTime> times = new ArrayList<>();
        for (OnOffTime t : day.getOnOffTimes()) {
            SdkConfigs.OnOffTime time = new SdkConfigs.OnOffTime(TimeUtils.formatHHmm(t.getOn()), TimeUtils.formatHHmm(t.getOff()));
            times.add(time);
        }

        record.onOffTimes = times;
        return record;
    }
}
