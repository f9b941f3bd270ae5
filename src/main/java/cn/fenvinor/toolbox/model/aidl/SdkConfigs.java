package cn.fenvinor.toolbox.model.aidl;

import cn.fenvinor.toolbox.model.PowerOnOffInfo;

import java.util.List;

/**
 * Keys and JSON shapes of IToolBoxService's setConfig/getConfig. The power on/off shapes (OnOffTime,
 * OnOffTimeOfDay, WeeklyOnOffSchedule) are PowerOnOffInfo's, inherited here.
 */
public class SdkConfigs extends PowerOnOffInfo {
    public static final String POWER_ON_OFF = "powerOnOff";
    public static final String SCREEN_ON_OFF = "screenOnOff";

    /**
     * mode 0: off, 1: every day (dailySchedule), 2: every week (weeklySchedule).
     */
    public static class PowerOnOffInfo extends cn.fenvinor.toolbox.model.PowerOnOffInfo {
    }

    /**
     * mode 0: off, 1: every day, with the screen on inside each dailySchedule range.
     */
    public static class ScreenOnOffInfo {
        public int mode;
        public List<OnOffTime> dailySchedule;
    }
}
