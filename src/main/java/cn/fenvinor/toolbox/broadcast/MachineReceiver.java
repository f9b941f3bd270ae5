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
    private static final String TIMER_ACTION = "com.android.toolbox.TIMER_SWITCH";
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
            EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(onOffConfig));
        } else if (intent.getAction().equals(TIMERS_ACTION_MODE)) {
            final String bootTimeJson = intent.getStringExtra("bootTimeJson");
            PowerOnOffInfo onOffByWeek = new PowerOnOffInfo();
            try {
                PowerOnOffInfo parsed = new Gson().fromJson(bootTimeJson, PowerOnOffInfo.class);
                if (parsed == null) {
                    LogHelper.print("MachineReceiver savePowerOnOffConfig no config");
                    return;
                }
                onOffByWeek = parsed;
            } catch (Exception e) {
                // A config that can't be read leaves the stored one as it is.
                LogHelper.print("MachineReceiver savePowerOnOffConfig conversion exception");
                return;
            }
            //mode参数错误
            if (onOffByWeek.mode > 2) {
                LogHelper.print("MachineReceiver savePowerOnOffConfig mode is error");
                return;
            }
            PowerOnOffConfig onOffConfig = buildPowerOnOff(onOffByWeek);
            if (ConfigSaveHelper.savePowerOnOffConfig(context, onOffConfig)) {
                LogHelper.print("MachineReceiver savePowerOnOffConfig success");
            } else {
                LogHelper.print("MachineReceiver savePowerOnOffConfig failure");
            }
            EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(onOffConfig));
        }
    }

    private PowerOnOffConfig buildPowerOnOff(PowerOnOffInfo onOffByWeek) {
        PowerOnOffConfig onOffConfig = new PowerOnOffConfig();
        onOffConfig.setMode(onOffByWeek.mode);
        List<OnOffTime> onOffTimes = new ArrayList<>();
        if (null != onOffByWeek.dailySchedule) {
            for (PowerOnOffInfo.OnOffTime onOffTime : onOffByWeek.dailySchedule) {
                onOffTimes.add(new OnOffTime(TimeUtils.HHmmToInt(onOffTime.on), TimeUtils.HHmmToInt(onOffTime.off)));
            }
        }
        onOffConfig.setOnOffTimes(onOffTimes);

        OnOffByWeek onOffByWeek1 = new OnOffByWeek();
        PowerOnOffInfo.WeeklyOnOffSchedule schedule = onOffByWeek.weeklySchedule;
        if (null != onOffByWeek.weeklySchedule) {
            OnOffTimeOfDay monday = toOnOffTimeOfDay(schedule.monday);
            OnOffTimeOfDay tuesday = toOnOffTimeOfDay(schedule.tuesday);
            OnOffTimeOfDay wednesday = toOnOffTimeOfDay(schedule.wednesday);
            OnOffTimeOfDay thursday = toOnOffTimeOfDay(schedule.thursday);
            OnOffTimeOfDay friday = toOnOffTimeOfDay(schedule.friday);
            OnOffTimeOfDay saturday = toOnOffTimeOfDay(schedule.saturday);
            OnOffTimeOfDay sunday = toOnOffTimeOfDay(schedule.sunday);
            onOffByWeek1.setMonday(monday);
            onOffByWeek1.setTuesday(tuesday);
            onOffByWeek1.setWednesday(wednesday);
            onOffByWeek1.setThursday(thursday);
            onOffByWeek1.setFriday(friday);
            onOffByWeek1.setSaturday(saturday);
            onOffByWeek1.setSunday(sunday);
        }
        onOffConfig.setOnOffByWeek(onOffByWeek1);
        return onOffConfig;
    }

    public OnOffTimeOfDay toOnOffTimeOfDay(PowerOnOffInfo.OnOffTimeOfDay onOffTimeOfDay) {
        OnOffTimeOfDay onOffTimeOfDay1 = new OnOffTimeOfDay();
        // A day left out of the schedule has no plan.
        if (onOffTimeOfDay == null) {
            return onOffTimeOfDay1;
        }
        int mode = onOffTimeOfDay.dailyMode;
        if (mode == 0) { // 按时间开关机。

            onOffTimeOfDay1.setAllDayOn(false);
            onOffTimeOfDay1.setAllDayOff(false);

            List<OnOffTime> onOffTimes = new ArrayList<>();
            if (null != onOffTimeOfDay.onOffTimes) {
                for (PowerOnOffInfo.OnOffTime onOffTime : onOffTimeOfDay.onOffTimes) {
                    onOffTimes.add(new OnOffTime(TimeUtils.HHmmToInt(onOffTime.on), TimeUtils.HHmmToInt(onOffTime.off)));
                }
            }
            onOffTimeOfDay1.setOnOffTimes(onOffTimes);
        } else if (mode == 1) {  // 一直开机,即全天开机。
            onOffTimeOfDay1.setAllDayOn(true);
            onOffTimeOfDay1.setAllDayOff(false);
        } else if (mode == 2) { // 一直关机,即全天关机。
            onOffTimeOfDay1.setAllDayOff(true);
            onOffTimeOfDay1.setAllDayOn(false);
        }
        return onOffTimeOfDay1;
    }
}
