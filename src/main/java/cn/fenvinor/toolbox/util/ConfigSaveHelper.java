/*
 * Persists app settings in the app's private files directory and in a private SharedPreferences
 * store named "Config". Lists and models are serialized to JSON with Gson and written whole, one
 * file per setting. Loading reads the file back and parses it with a `TypeToken` so the right
 * element type is built. The power on/off config reads and writes its own file through
 * `saveToFile` and `loadFromFile`. Save methods print and swallow any exception, and the Gson load
 * methods return null on any exception, so callers must handle a null result. Each preference
 * getter and setter pair shares one key.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fenvinor.toolbox.model.DelayStartModel;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.PushAccountModel;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;
import cn.fenvinor.toolbox.model.TelephoneMonitorModel;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class ConfigSaveHelper {
    /**
     * Scratch file used only by `testRW`.
     */
    private static final String TEST_RW = "TestRW.txt";
    private static final String TIMED_ON_OFF = "TimedOnOff.json";
    private static final String REBOOT = "Reboot.json";
    private static final String TIMER_SWITCH = "TimerSwitch.json";
    private static final String TELEPHONE_MONITOR = "TelephoneMonitor.json";
    private static final String DELAYSTART = "DelayStart.json";
    private static final String PUSH_ACCOUNT = "PushAccount.json";
    /**
     * Only the name is set here; the file's format is handled by `PowerOnOffConfig`.
     */
    private static final String POWER_ON_OFF_CONFIG = "PowerOnOffConfig.xml";


    /**
     * 测试
     */
    public static boolean testRW(Context context) {
        // A fresh random UUID is written each time, so leftover content from an earlier run cannot
        // pass the comparison. The result is true only if the write reported success and the text
        // read back matches.
        File file = getConfigFile(context, TEST_RW);
        String content = UUID.randomUUID().toString();
        boolean result = FileUtils.writeText(content, file);

        return result && content.equals(FileUtils.readText(file));
    }

    /**
     * 保存/装载定时
     */
    public static void saveOnOffList(Context context, List<OnOffItemModel> list) {
        try {
            // The whole file is replaced with the new JSON. A null list is written as the JSON
            // literal "null", which loads back as null.
            File file = getConfigFile(context, TIMED_ON_OFF);

            Gson gson = new Gson();
            String json = gson.toJson(list);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<OnOffItemModel> loadOnOffList(Context context) {
        Gson gson = new Gson();
        // The anonymous `TypeToken` subclass keeps the generic `List<OnOffItemModel>` type, so
        // Gson builds `OnOffItemModel` elements instead of generic maps.
        Type type = new TypeToken<List<OnOffItemModel>>() {
        }.getType();

        try {
            File file = getConfigFile(context, TIMED_ON_OFF);

            String json = FileUtils.readText(file); // 读取
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        // Reached only when reading or parsing threw; the exception is dropped without printing.
        return null;
    }

    public static void saveRebootList(Context context, List<OnRebootItemModel> list) {
        try {
            // Same JSON round trip as the on/off list, kept in its own file so the two lists never
            // overwrite each other.
            File file = getConfigFile(context, REBOOT);

            Gson gson = new Gson();
            String json = gson.toJson(list);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<OnRebootItemModel> loadRebootList(Context context) {
        Gson gson = new Gson();
        // Same `TypeToken` approach as the on/off list, so the elements come back as
        // `OnRebootItemModel`.
        Type type = new TypeToken<List<OnRebootItemModel>>() {
        }.getType();

        try {
            File file = getConfigFile(context, REBOOT);

            String json = FileUtils.readText(file); // 读取
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        return null;
    }

    public static void saveSwitchList(Context context, List<SwitchMachineItemModel> list) {
        try {
            // The switch list has its own file. Saving replaces that file's previous contents
            // entirely.
            File file = getConfigFile(context, TIMER_SWITCH);

            Gson gson = new Gson();
            String json = gson.toJson(list);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<SwitchMachineItemModel> loadSwitchList(Context context) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<SwitchMachineItemModel>>() {
        }.getType();

        try {
            File file = getConfigFile(context, TIMER_SWITCH);

            String json = FileUtils.readText(file); // 读取
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        return null;
    }

    public static void saveTelephoneMonitor(Context context, TelephoneMonitorModel model) {
        try {
            File file = getConfigFile(context, TELEPHONE_MONITOR);

            Gson gson = new Gson();
            // A single model, not a list, is serialized here.
            String json = gson.toJson(model);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TelephoneMonitorModel loadTelephoneMonitor(Context context) {
        Gson gson = new Gson();
        // For a type with no type parameters, this `TypeToken` gives the same type as the class
        // itself.
        Type type = new TypeToken<TelephoneMonitorModel>() {
        }.getType();

        try {
            File file = getConfigFile(context, TELEPHONE_MONITOR);

            String json = FileUtils.readText(file); // 读取
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        return null;
    }

    public static void saveDelayStartModel(Context context, DelayStartModel model) {
        try {
            // The delay start model is stored in its own JSON file, replaced on each save.
            File file = getConfigFile(context, DELAYSTART);

            Gson gson = new Gson();
            String json = gson.toJson(model);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DelayStartModel loadDelayStartModel(Context context) {
        Gson gson = new Gson();
        Type type = new TypeToken<DelayStartModel>() {
        }.getType();

        try {
            File file = getConfigFile(context, DELAYSTART);

            String json = FileUtils.readText(file); // 读取
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        return null;
    }

    public static void savePushAccountModel(Context context, PushAccountModel model) {
        try {
            // The push account model is written in plain JSON to its own file, replaced on each
            // save.
            File file = getConfigFile(context, PUSH_ACCOUNT);

            Gson gson = new Gson();
            String json = gson.toJson(model);   // 序列化
            FileUtils.writeText(json, file);        // 写入
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PushAccountModel loadPushAccountModel(Context context) {
        Gson gson = new Gson();
        Type type = new TypeToken<PushAccountModel>() {
        }.getType();

        try {
            File file = getConfigFile(context, PUSH_ACCOUNT);

            String json = FileUtils.readText(file); // 读取
            // Returns null when the file cannot be read or parsed. The exception is not printed.
            return gson.fromJson(json, type);       // 反序列化
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean savePowerOnOffConfig(Context context, PowerOnOffConfig config) {
        File file = getConfigFile(context, POWER_ON_OFF_CONFIG);
        // Returns whatever `saveToFile` reports. `config` must not be null.
        return config.saveToFile(file);
    }

    public static PowerOnOffConfig loadPowerOnOffConfig(Context context) {
        File file = getConfigFile(context, POWER_ON_OFF_CONFIG);
        // A config object is returned even when loading fails, so this method never returns null.
        // `setLoaded` records whether the load succeeded, so callers can tell a read file from a
        // fresh object.
        PowerOnOffConfig config = new PowerOnOffConfig();
        boolean ret = config.loadFromFile(file);
        config.setLoaded(ret);

        return config;
    }

    private static File getConfigFile(Context context, String name) {
        // All config files live directly in the app's internal files directory, named by the
        // constants above.
        File directory = context.getFilesDir();
        return new File(directory, name);
    }

    public static int getIrSleepDelayTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // 0 is returned until a value has been stored.
        return pref.getInt("IrSleepDelayTime", 0);
    }

    public static void setIrSleepDelayTime(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // `apply` writes to disk in the background, but later reads in this process see the new
        // value at once.
        pref.edit().putInt("IrSleepDelayTime", value).apply();
    }

    public static boolean isRepairToolsVisible(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // The default is true, so the repair tools stay visible until they are turned off.
        return pref.getBoolean("RepairToolsVisible", true);
    }

    public static void setRepairToolsVisible(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        pref.edit().putBoolean("RepairToolsVisible", value).apply();
    }

    public static boolean isNtpTimeEnable(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // Off by default.
        return pref.getBoolean("NtpTimeEnable", false);
    }

    public static void setNtpTimeEnable(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        pref.edit().putBoolean("NtpTimeEnable", value).apply();
    }

    public static void setNtpTimeHost(Context context, String value) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        pref.edit().putString("NtpTimeHost", value).apply();
    }

    public static String getNtpTimeHost(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // This default host is returned until `setNtpTimeHost` stores one.
        return pref.getString("NtpTimeHost", "cn.pool.ntp.org");
    }

    public static void setFollowScreenRotation(Context context, boolean isFollowRotation) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // The key "isFollowRotation" must stay the same in both methods; renaming it would drop
        // the value already stored.
        pref.edit().putBoolean("isFollowRotation", isFollowRotation).apply();
    }

    public static boolean getFollowScreenRotation(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // The default is true, so the setting follows rotation until it is turned off.
        return pref.getBoolean("isFollowRotation", true);
    }

    public static void setEnableMcuBootTimer(Context context, boolean isEnableMcuBootTimer) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        pref.edit().putBoolean("EnableMcuBootTimer", isEnableMcuBootTimer).apply();
    }

    public static boolean isEnableMcuBootTimer(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // Off by default.
        return pref.getBoolean("EnableMcuBootTimer", false);
    }
}
