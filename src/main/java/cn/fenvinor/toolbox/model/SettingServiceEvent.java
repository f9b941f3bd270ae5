/*
 * Carries one settings change. Each static factory creates an event that holds just one payload
 * (power on/off config, screen on/off items or reboot items) and leaves the other two null, so
 * which getter returns non-null shows the event's kind. The IR sleep delay and the power-on alarm
 * reset flag are set by no factory; they are added only through their setters after creation.
 */
package cn.fenvinor.toolbox.model;

import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;

import java.util.List;

public class SettingServiceEvent {

    public static SettingServiceEvent powerOnOffEvent(PowerOnOffConfig powerOnOffConfig) {
        SettingServiceEvent event = new SettingServiceEvent();
        event.mPowerOnOffConfig = powerOnOffConfig;
        return event;
    }

    /**
     * The list reference is kept as passed, not copied, so later changes to that list show through
     * getScreenOnOff.
     */
    public static SettingServiceEvent screenOnOffEvent(List<OnOffItemModel> screenOnOff) {
        SettingServiceEvent event = new SettingServiceEvent();
        event.mScreenOnOff = screenOnOff;
        return event;
    }

    public static SettingServiceEvent rebootEvent(List<OnRebootItemModel> rebootModels) {
        SettingServiceEvent event = new SettingServiceEvent();
        event.mRebootModels = rebootModels;
        return event;
    }

    private PowerOnOffConfig mPowerOnOffConfig;
    private List<OnOffItemModel> mScreenOnOff;
    private List<OnRebootItemModel> mRebootModels;
    /**
     * Boxed, so it stays null until setIrSleepDelayTime is called, unlike the primitive alarm flag
     * below, which defaults to false.
     */
    private Integer mIrSleepDelayTime;
    private boolean mResetPowerOnAlarm;

    public PowerOnOffConfig getPowerOnOffConfig() {
        return mPowerOnOffConfig;
    }

    public List<OnOffItemModel> getScreenOnOff() {
        return mScreenOnOff;
    }

    public List<OnRebootItemModel> getRebootModels() {
        return mRebootModels;
    }

    public void setIrSleepDelayTime(Integer devicePowerSetting) {
        mIrSleepDelayTime = devicePowerSetting;
    }

    public Integer getIrSleepDelayTime() {
        return mIrSleepDelayTime;
    }

    public boolean isResetPowerOnAlarm() {
        return mResetPowerOnAlarm;
    }

    public void setResetPowerOnAlarm(boolean resetPowerOnAlarm) {
        this.mResetPowerOnAlarm = resetPowerOnAlarm;
    }
}
