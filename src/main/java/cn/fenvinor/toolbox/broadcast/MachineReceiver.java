/*
 * Receives two broadcasts that set the scheduled power on/off configuration, saves it through
 * ConfigSaveHelper and posts a SettingServiceEvent on the default EventBus. The TIMER_SWITCH
 * action carries an on flag with one boot and one shutdown time and edits the stored config in
 * place. The TIMER_SWITCH_MODE action carries a JSON PowerOnOffInfo that replaces the whole
 * config. buildPowerOnOff converts its daily list and weekly plan, and toOnOffTimeOfDay converts
 * each weekday.
 */
package cn.fenvinor.toolbox.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.fenvinor.toolbox.model.PowerOnOffInfo;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.LogHelper;
import cn.fenvinor.toolbox.util.TimeUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MachineReceiver extends BroadcastReceiver {
    private static final String TAG = "MachineReceiver";
    /**
     * Extras for this action: boolean isTurnOn, and the strings BootTime and ShutdownTime.
     */
    private static final String TIMER_ACTION = "com.android.toolbox.TIMER_SWITCH";
    /**
     * Extra for this action: a JSON string under bootTimeJson.
     */
    private static final String TIMERS_ACTION_MODE = "com.android.toolbox.TIMER_SWITCH_MODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TIMER_ACTION)) {
            boolean isTurnOn = intent.getBooleanExtra("isTurnOn", false);
            String bootTime = intent.getStringExtra("BootTime");
            String shutdownTime = intent.getStringExtra("ShutdownTime");
            Log.d(TAG, "onReceive: isTurnOn--> " + isTurnOn + " bootTime->" + bootTime + " shutdownTime->" + shutdownTime);
            //保存定时开关机配置
            PowerOnOffConfig onOffConfig = ConfigSaveHelper.loadPowerOnOffConfig(context);
            // Turning on replaces any stored time list with a single pair, with both times
            // converted to seconds, and sets mode 1. Turning off only sets mode 0, so the stored
            // times stay for a later switch back on.
            if (isTurnOn) {
                //打开定时开关机
                int bootSeconds = TimeUtils.parseTimeSeconds(bootTime);
                int shutdownSeconds = TimeUtils.parseTimeSeconds(shutdownTime);
                onOffConfig.setMode(1);
                List<OnOffTime> onOffTimes = new ArrayList<>();
                OnOffTime onOffTime = new OnOffTime(bootSeconds, shutdownSeconds);
                onOffTimes.add(onOffTime);
                onOffConfig.setOnOffTimes(onOffTimes);
            } else {
                //关闭定时开关机
                onOffConfig.setMode(0);
            }
            ConfigSaveHelper.savePowerOnOffConfig(context, onOffConfig);
            // The event carries the same config object that was just saved.
            EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(onOffConfig));
        } else if (intent.getAction().equals(TIMERS_ACTION_MODE)) {
            final String bootTimeJson = intent.getStringExtra("bootTimeJson");
            PowerOnOffInfo info = new PowerOnOffInfo();
            try {
                // Gson returns null for a null or empty string, so a missing extra ends here
                // without touching the stored config.
                PowerOnOffInfo parsed = new Gson().fromJson(bootTimeJson, PowerOnOffInfo.class);
                if (parsed == null) {
                    LogHelper.print("MachineReceiver savePowerOnOffConfig no config");
                    return;
                }
                info = parsed;
            } catch (Exception e) {
                // A config that can't be read leaves the stored one as it is.
                LogHelper.print("MachineReceiver savePowerOnOffConfig conversion exception");
                return;
            }
            //mode参数错误
            if (info.mode > 2) {
                LogHelper.print("MachineReceiver savePowerOnOffConfig mode is error");
                return;
            }
            // The config is built fresh from the message rather than merged with the stored one,
            // so a missing dailySchedule or weeklySchedule becomes an empty list or an empty
            // weekly plan.
            PowerOnOffConfig onOffConfig = buildPowerOnOff(info);
            if (ConfigSaveHelper.savePowerOnOffConfig(context, onOffConfig)) {
                LogHelper.print("MachineReceiver savePowerOnOffConfig success");
            } else {
                LogHelper.print("MachineReceiver savePowerOnOffConfig failure");
            }
            // The event is posted even when saving fails, so listeners still get the new config.
            EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(onOffConfig));
        }
    }

    private PowerOnOffConfig buildPowerOnOff(PowerOnOffInfo info) {
        PowerOnOffConfig onOffConfig = new PowerOnOffConfig();
        onOffConfig.setMode(info.mode);
        List<OnOffTime> onOffTimes = new ArrayList<>();
        // Each daily entry's on and off strings go through TimeUtils.HHmmToInt; a null list gives
        // an empty one.
        if (null != info.dailySchedule) {
            for (PowerOnOffInfo.OnOffTime onOffTime : info.dailySchedule) {
                onOffTimes.add(new OnOffTime(TimeUtils.HHmmToInt(onOffTime.on), TimeUtils.HHmmToInt(onOffTime.off)));
            }
        }
        onOffConfig.setOnOffTimes(onOffTimes);

        OnOffByWeek weekSchedule = new OnOffByWeek();
        PowerOnOffInfo.WeeklyOnOffSchedule schedule = info.weeklySchedule;
        // Without a weekly plan the empty OnOffByWeek built above is still set, so a non-null
        // weekly object always reaches the config.
        if (null != info.weeklySchedule) {
            OnOffTimeOfDay monday = toOnOffTimeOfDay(schedule.monday);
            OnOffTimeOfDay tuesday = toOnOffTimeOfDay(schedule.tuesday);
            OnOffTimeOfDay wednesday = toOnOffTimeOfDay(schedule.wednesday);
            OnOffTimeOfDay thursday = toOnOffTimeOfDay(schedule.thursday);
            OnOffTimeOfDay friday = toOnOffTimeOfDay(schedule.friday);
            OnOffTimeOfDay saturday = toOnOffTimeOfDay(schedule.saturday);
            OnOffTimeOfDay sunday = toOnOffTimeOfDay(schedule.sunday);
            weekSchedule.setMonday(monday);
            weekSchedule.setTuesday(tuesday);
            weekSchedule.setWednesday(wednesday);
            weekSchedule.setThursday(thursday);
            weekSchedule.setFriday(friday);
            weekSchedule.setSaturday(saturday);
            weekSchedule.setSunday(sunday);
        }
        onOffConfig.setOnOffByWeek(weekSchedule);
        return onOffConfig;
    }

    /**
     * Maps dailyMode onto the day: 0 keeps the listed time pairs and clears both flags, 1 sets
     * all-day on and 2 sets all-day off. Any other value returns the day as its constructor left
     * it.
     */
    public OnOffTimeOfDay toOnOffTimeOfDay(PowerOnOffInfo.OnOffTimeOfDay onOffTimeOfDay) {
        OnOffTimeOfDay day = new OnOffTimeOfDay();
        // A day left out of the schedule has no plan.
        if (onOffTimeOfDay == null) {
            return day;
        }
        int mode = onOffTimeOfDay.dailyMode;
        if (mode == 0) { // 按时间开关机。

            day.setAllDayOn(false);
            day.setAllDayOff(false);

            List<OnOffTime> onOffTimes = new ArrayList<>();
            // A mode 0 day with no time list gets an empty list rather than null.
            if (null != onOffTimeOfDay.onOffTimes) {
                for (PowerOnOffInfo.OnOffTime onOffTime : onOffTimeOfDay.onOffTimes) {
                    onOffTimes.add(new OnOffTime(TimeUtils.HHmmToInt(onOffTime.on), TimeUtils.HHmmToInt(onOffTime.off)));
                }
            }
            day.setOnOffTimes(onOffTimes);
        } else if (mode == 1) {  // 一直开机,即全天开机。
            day.setAllDayOn(true);
            day.setAllDayOff(false);
        } else if (mode == 2) { // 一直关机,即全天关机。
            day.setAllDayOff(true);
            day.setAllDayOn(false);
        }
        return day;
    }
}
