/*
 * Serves the toolbox's remote binder interface: setConfig and getConfig dispatch on a key string
 * and translate between JSON or plain-text payloads from callers and the app's stored settings.
 * Power and screen schedules are parsed with Gson into SDK models, converted to internal config
 * objects, persisted through ConfigSaveHelper and announced on the default EventBus. Reads rebuild
 * the SDK models from storage and serialize them back. Other keys toggle the MCU boot timer, the
 * screen or HDMI output, or install and launch an APK. The only state is the application context
 * taken at construction.
 */
package cn.fenvinor.toolbox.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import cn.fenvinor.toolbox.IToolBoxService;
import cn.fenvinor.toolbox.MyApplication;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.model.aidl.InstallAndStartModel;
import cn.fenvinor.toolbox.model.aidl.SdkConfigs;
import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.tool.ApkInstaller;
import cn.fenvinor.toolbox.tool.LcdMcuManager;
import cn.fenvinor.toolbox.util.AndroidUtils;
import cn.fenvinor.toolbox.util.CmdUtils;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DataModelTransformUtils;
import cn.fenvinor.toolbox.util.LogHelper;
import cn.fenvinor.toolbox.util.PlatformTool;
import cn.fenvinor.toolbox.util.TimeUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ToolBoxServiceImpl extends IToolBoxService.Stub {
    /**
     * Application context obtained at construction and passed to the storage, screen and status
     * helpers below.
     */
    private Context mContext;
    private final String TAG = "ToolBoxServiceImpl";

    public ToolBoxServiceImpl() {
        mContext = MyApplication.getApp();
    }

    @Override
    public int getApiVersion() throws RemoteException {
        return 1;
    }

    /**
     * Returns 0 when the key was handled, 1 for an unknown key or a refused schedule payload, and
     * -1 when an HDMI, install or power-config save step reports failure. Boolean payloads use
     * Boolean.parseBoolean, so anything but a case-insensitive "true", including null, means
     * false.
     */
    @Override
    public int setConfig(String key, String json) throws RemoteException {
        Log.d(TAG, "setConfig: " + key + "------->json:" + json);
        if (SdkConfigs.POWER_ON_OFF.equals(key)) {
            return savePowerOnOffConfig(json);
        } else if (SdkConfigs.SCREEN_ON_OFF.equals(key)) {
            return saveScreenOnOffConfig(json);
        } else if ("enableMcuPowerOnOff".equals(key)) {
            boolean enable = Boolean.parseBoolean(json);
            final LcdMcuManager mgr = LcdMcuManager.getInstance();
            // The parsed flag is handed to LcdMcuManager, and 0 is returned whatever the manager
            // does with it.
            mgr.setEnableMcuBootTimer(enable);
            return 0;
        } else if ("turnOnOffScreen".equals(key)) {//点屏
            boolean turnOn = Boolean.parseBoolean(json);
            if (turnOn) {
                CmdUtils.turnOnScreen(mContext);
            } else {
                CmdUtils.turnOffScreen(mContext);
            }
            return 0;
        } else if ("setHdmiEnforceOut".equals(key)) {

            boolean enforce = Boolean.parseBoolean(json);

            return PlatformTool.setHdmiEnforceOut(enforce) ? 0 : -1;
        } else if ("installAndStart".equals(key)) {
            return installAndStart(json) ? 0 : -1;
        } else {
            return 1;
        }
    }

    /**
     * Read-side counterpart of setConfig: schedule keys return JSON built from stored settings and
     * status keys return a plain string. Keys without a reader, including some that setConfig
     * accepts such as turnOnOffScreen, throw RemoteException with Parameter_Error instead of
     * returning a code.
     */
    @Override
    public String getConfig(String key) throws RemoteException {
        if (SdkConfigs.POWER_ON_OFF.equals(key)) {
            SdkConfigs.PowerOnOffInfo powerOnOff = buildSdkPowerOnOff();
            Gson gson = new Gson();
            return gson.toJson(powerOnOff);
        } else if (SdkConfigs.SCREEN_ON_OFF.equals(key)) {
            SdkConfigs.ScreenOnOffInfo screenOnOff = buildSdkScreenOnOff();
            Gson gson = new Gson();
            return gson.toJson(screenOnOff);
        } else if ("enableMcuPowerOnOff".equals(key)) {
            // Answered from stored settings, not by asking LcdMcuManager.
            boolean enableMcuBootTimer = ConfigSaveHelper.isEnableMcuBootTimer(mContext);
            return String.valueOf(enableMcuBootTimer);
        } else if ("getScreenStatus".equals(key)) {
            return String.valueOf(AndroidUtils.isScreenOn(mContext));
        } else if ("getAndroidSn".equals(key)) {
            return PlatformTool.getAndroidSn();
        } else {
            throw new RemoteException("Parameter_Error");
        }
    }

    /**
     * Mode is 1 when at least one saved interval exists; otherwise it is 0 and dailySchedule stays
     * unset. Start and end strings are copied without conversion, unlike the power schedule, which
     * goes through TimeUtils.
     */
    private SdkConfigs.ScreenOnOffInfo buildSdkScreenOnOff() {

        List<OnOffItemModel> onOffItemModels = ConfigSaveHelper.loadOnOffList(mContext);
        SdkConfigs.ScreenOnOffInfo screenOnOffInfo = new SdkConfigs.ScreenOnOffInfo();
        if (null != onOffItemModels && !onOffItemModels.isEmpty()) {
            screenOnOffInfo.mode = 1;
            List<SdkConfigs.OnOffTime> list = new ArrayList<>();
            for (OnOffItemModel model : onOffItemModels) {
                SdkConfigs.OnOffTime onOffTime = new SdkConfigs.OnOffTime(model.getStartTime(), model.getEndTime());
                list.add(onOffTime);
            }
            screenOnOffInfo.dailySchedule = list;
        } else {
            screenOnOffInfo.mode = 0;
        }
        return screenOnOffInfo;
    }

    /**
     * Returns 1 when Gson yields null or the mode is neither 0 nor a scheduled 1; malformed JSON
     * throws from Gson instead. Mode 0 stores an empty list and posts it like any other. The list
     * is saved before the screen event is posted, and no save result is checked, so any accepted
     * payload returns 0.
     */
    private int saveScreenOnOffConfig(String json) {
        Gson gson = new Gson();
        SdkConfigs.ScreenOnOffInfo screenOnOffInfo = gson.fromJson(json, SdkConfigs.ScreenOnOffInfo.class);
        if (screenOnOffInfo == null) {
            return 1;
        }
        List<OnOffItemModel> onOffItemModels = new ArrayList<>();
        // Mode 1 without a schedule is refused like an unknown mode.
        if (screenOnOffInfo.mode == 1 && screenOnOffInfo.dailySchedule != null) {//每日定时
            for (SdkConfigs.OnOffTime time : screenOnOffInfo.dailySchedule) {
                OnOffItemModel modelTime = new OnOffItemModel(time.on, time.off);
                onOffItemModels.add(modelTime);
            }
        } else if (screenOnOffInfo.mode != 0) {
            return 1;
        }
        ConfigSaveHelper.saveOnOffList(mContext, onOffItemModels);
        EventBus.getDefault().post(SettingServiceEvent.screenOnOffEvent(onOffItemModels));
        return 0;
    }


    /**
     * Modes above 2 are refused with 1. An accepted payload becomes a PowerOnOffConfig, and the
     * return is 0 or -1 according to ConfigSaveHelper's save result. The power event is posted in
     * both cases and carries the same config that was offered for saving.
     */
    private int savePowerOnOffConfig(String json) {
        Gson gson = new Gson();
        SdkConfigs.PowerOnOffInfo powerOnOffInfo = gson.fromJson(json, SdkConfigs.PowerOnOffInfo.class);
        if (powerOnOffInfo == null || powerOnOffInfo.mode > 2) {
            return 1;
        }

        PowerOnOffConfig config = buildPowerOnOff(powerOnOffInfo);

        int response = 0;
        if (ConfigSaveHelper.savePowerOnOffConfig(mContext, config)) {
            response = 0;
            LogHelper.print("ToolBoxServiceImpl savePowerOnOffConfig success");
        } else {
            response = -1;
            LogHelper.print("ToolBoxServiceImpl savePowerOnOffConfig failure");
        }

        EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(config));

        return response;
    }

    /**
     * Converts SDK schedules into the stored form. Daily times go through TimeUtils.HHmmToInt, and
     * a missing daily list becomes an empty list. A missing weekly schedule leaves a fresh
     * OnOffByWeek with no day set; otherwise each weekday is converted on its own by
     * DataModelTransformUtils.
     */
    private PowerOnOffConfig buildPowerOnOff(SdkConfigs.PowerOnOffInfo config) {
        PowerOnOffConfig powerOnOff = new PowerOnOffConfig();
        powerOnOff.setMode(config.mode);

        List<OnOffTime> list = new ArrayList<>();

        if (config.dailySchedule != null) {

            for (SdkConfigs.OnOffTime time : config.dailySchedule) {
                OnOffTime onOffTime = new OnOffTime(TimeUtils.HHmmToInt(time.on), TimeUtils.HHmmToInt(time.off));
                list.add(onOffTime);
            }
        }

        powerOnOff.setOnOffTimes(list);

        OnOffByWeek weekSchedule = new OnOffByWeek();

        SdkConfigs.WeeklyOnOffSchedule weeklySchedule = config.weeklySchedule;

        if (config.weeklySchedule != null) {

            OnOffTimeOfDay monday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.monday);
            OnOffTimeOfDay tuesday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.tuesday);
            OnOffTimeOfDay wednesday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.wednesday);
            OnOffTimeOfDay thursday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.thursday);
            OnOffTimeOfDay friday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.friday);
            OnOffTimeOfDay saturday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.saturday);
            OnOffTimeOfDay sunday = DataModelTransformUtils.toOnOffTimeOfDay(weeklySchedule.sunday);
            weekSchedule.setMonday(monday);
            weekSchedule.setTuesday(tuesday);
            weekSchedule.setWednesday(wednesday);
            weekSchedule.setThursday(thursday);
            weekSchedule.setFriday(friday);
            weekSchedule.setSaturday(saturday);
            weekSchedule.setSunday(sunday);
        }

        powerOnOff.setOnOffByWeek(weekSchedule);

        return powerOnOff;
    }

    /**
     * Inverse of buildPowerOnOff: integer times are formatted back with TimeUtils.formatHHmm, and
     * each weekday is looked up in the stored OnOffByWeek by a short day key. Unlike the screen
     * reader, dailySchedule is always set, to an empty list when nothing is stored. weeklySchedule
     * is always assigned, with all seven day entries as the transform returns them.
     */
    private SdkConfigs.PowerOnOffInfo buildSdkPowerOnOff() {
        PowerOnOffConfig powerOnOff = ConfigSaveHelper.loadPowerOnOffConfig(mContext);

        SdkConfigs.PowerOnOffInfo powerOnOffInfo = new SdkConfigs.PowerOnOffInfo();
        powerOnOffInfo.mode = powerOnOff.getMode();

        List<SdkConfigs.OnOffTime> list = new ArrayList<>();
        for (OnOffTime time : powerOnOff.getOnOffTimes()) {
            SdkConfigs.OnOffTime sdkOnOffTime = new SdkConfigs.OnOffTime(TimeUtils.formatHHmm(time.getOn()), TimeUtils.formatHHmm(time.getOff()));
            list.add(sdkOnOffTime);
        }

        powerOnOffInfo.dailySchedule = list;

        SdkConfigs.WeeklyOnOffSchedule weeklySchedule = new SdkConfigs.WeeklyOnOffSchedule();

        OnOffByWeek onOffByWeek = powerOnOff.getOnOffByWeek();
        SdkConfigs.OnOffTimeOfDay monday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Mon", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay tuesday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Tues", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay wednesday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Wed", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay thursday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Thur", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay friday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Fri", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay saturday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Sat", onOffByWeek);
        SdkConfigs.OnOffTimeOfDay sunday = DataModelTransformUtils.toSdkOnOffTimeOfDay("Sun", onOffByWeek);

        weeklySchedule.monday = monday;
        weeklySchedule.tuesday = tuesday;
        weeklySchedule.wednesday = wednesday;
        weeklySchedule.thursday = thursday;
        weeklySchedule.friday = friday;
        weeklySchedule.saturday = saturday;
        weeklySchedule.sunday = sunday;
        powerOnOffInfo.weeklySchedule = weeklySchedule;

        return powerOnOffInfo;
    }


    /**
     * Returns false without running anything when the JSON has no apkPath or the file is absent on
     * this device. Package and activity names are not checked here; they go straight to
     * ApkInstaller, whose exit-code result becomes the answer.
     */
    private boolean installAndStart(String json) {
        Gson gson = new Gson();
        InstallAndStartModel model = gson.fromJson(json, InstallAndStartModel.class);
        if (model == null || model.getApkPath() == null) {
            return false;
        }
        Log.d(TAG, "installAndStart: apkPath：" + model.getApkPath() + ",pkg:" + model.getPackageName() + ",activity:" + model.getActivityName());
        File apkPathFile = new File(model.getApkPath());
        if (!apkPathFile.exists()){
            Log.w(TAG, "installAndStart: apkPathFile not exists!");
            return false;
        }
        return ApkInstaller.installAndStart(model.getApkPath(), model.getPackageName(), model.getActivityName());
    }
}
