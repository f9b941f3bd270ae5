/*
 * Public-field structure for power on/off schedules, holding a mode value, a daily list of on/off
 * time pairs, and a weekly schedule that gives each weekday its own daily mode and list. No code
 * here reads the fields or links mode to either schedule.
 */
package cn.fenvinor.toolbox.model;

import java.util.List;

public class PowerOnOffInfo {


    public int mode;

    public static class OnOffTime{
        //如：16:18, 表示16：18开机
        public String on;
        //如：16:18， 表示16：18关机
        public String off;

        /**
         * Leaves both time strings null until assigned.
         */
        public OnOffTime(){}
        public OnOffTime(String onTime, String offTime){
            on = onTime;
            off = offTime;
        }
    }

    public static class OnOffTimeOfDay {
        public int dailyMode;
        public List<OnOffTime> onOffTimes;
    }

    public static class WeeklyOnOffSchedule {
        public OnOffTimeOfDay monday;
        public OnOffTimeOfDay tuesday;
        public OnOffTimeOfDay wednesday;
        public OnOffTimeOfDay thursday;
        public OnOffTimeOfDay friday;
        public OnOffTimeOfDay saturday;
        public OnOffTimeOfDay sunday;
    }

    public WeeklyOnOffSchedule weeklySchedule;

    /**
     * Null until assigned, because no list is created here; the same holds for weeklySchedule.
     */
    public List<OnOffTime> dailySchedule;
}
