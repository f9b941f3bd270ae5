/*
 * Root maintenance helpers. Each builds a batch of shell lines and runs it with
 * `CommandLine.executeSu`, logs the `ExecuteResult`, then judges success either by the exit code
 * or by checking the file system or the installed package list again afterwards.
 * `CMD_REMOUNT_SYSTEM` is chosen once per process by the static block from the SDK level, and
 * every step that writes to the system partition reuses it. System properties are read and written
 * through reflection on `android.os.SystemProperties`.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class CommonTools {
    private static final String TAG = "CommonTools";
    /**
     * This starting value is replaced in the static block below, which still yields the same
     * string when the SDK level is below N.
     */
    public static String CMD_REMOUNT_SYSTEM = "mount -o remount,rw /system";

    static {
        // Examples: SDK 28 (P) remounts "/", SDK 26 uses the `rw,remount` form on /system, and SDK
        // 23 keeps the `remount,rw` form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // below Android 7.0
            CMD_REMOUNT_SYSTEM = "mount -o remount,rw /system";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9.0 or later
            CMD_REMOUNT_SYSTEM = "mount -o rw -o remount /";
        } else {
            // Android 7.0 - 8.1
            CMD_REMOUNT_SYSTEM = "mount -o rw,remount /system";
        }
    }

    public static final String PACKAGE_PLAYER = "cn.fenvinor.lcd.player";
    public static final String PACKAGE_SERVICES = "cn.fenvinor.lcd.services";

    /**
     * The remount result is only logged, never checked. The outcome is taken from `isRootOn`
     * afterwards because the removal batch ends with `sync`, whose status is what the shell
     * reports.
     */
    public static boolean disableRoot() {
        CommandLine.ExecuteResult result;

        // The 133T and 133M try the fixed /system remount first and use CMD_REMOUNT_SYSTEM only when
        // that exits non-zero. The M8D uses the "remount" command.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_133M ||
                DeviceProperties.getDeviceType() == DeviceType.HD_133T) {
            result = CommandLine.executeSu("mount -o rw,remount /system");

            if (result.exitCode != 0) {
                result = CommandLine.executeSu(CMD_REMOUNT_SYSTEM);
            }
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            result = CommandLine.executeSu("remount");
        } else {
            result = CommandLine.executeSu(CMD_REMOUNT_SYSTEM);
        }
        Log.d(TAG, "remount result: " + result);

        // All lines run in one shell, so a file that is already missing only adds text to stderr
        // and the lines after it still run.
        result = CommandLine.executeSu("rm /system/xbin/su",
                "rm /system/xbin/daemonsu",
                "rm /system/xbin/supolicy",
                "rm /system/lib/libsupol.so",
                "rm /system/bin/rootservice",
                "rm /system/bin/rootsudaemon.sh",
                "sync");
        Log.d(TAG, "disableRoot: result: " + result);

        return !isRootOn();
    }

    /**
     * Root counts as on if either of the two binaries can be executed.
     */
    public static boolean isRootOn() {
        return FileUtils.canExecute("/system/xbin/su")
                || FileUtils.canExecute("/system/xbin/daemonsu");
    }

    public static boolean isBootAnimExists() {

        return FileUtils.isExists("/hddata/bootanimation.zip")
                || FileUtils.isExists("system/media/bootanimation.zip")
                || FileUtils.isExists("odm/media/bootanimation.zip");
    }

    /**
     * Only the first copy found, in the order checked below, is removed per call, and false is
     * returned when none exists. The exit code checked is the shell's final status, which comes
     * from the trailing `sync`.
     */
    public static boolean clearBootAnim() {
        if (FileUtils.isExists("/hddata/bootanimation.zip")) {
            CommandLine.ExecuteResult result = CommandLine.executeSu("rm /hddata/bootanimation.zip", "sync");
            Log.d(TAG, "clearBootAnim: +++ " + result);
            return result.exitCode == 0;
        } else if (FileUtils.isExists("system/media/bootanimation.zip")) {
            CommandLine.ExecuteResult result = CommandLine.executeSu(CMD_REMOUNT_SYSTEM, "rm system/media/bootanimation.zip", "sync");
            Log.d(TAG, "clearBootAnim: +++ " + result);
            return result.exitCode == 0;
        } else if (FileUtils.isExists("odm/media/bootanimation.zip")) {
            // The odm copy needs its own partition remounted. The 133T remounts /vendor instead.
            String mount = "mount -o rw -o remount /odm";
            if (DeviceProperties.getDeviceType() == DeviceType.HD_133T) {
                mount = "mount -o rw -o remount /vendor";
            }
            // Unlike the other two branches, this branch does not log its result.
            CommandLine.ExecuteResult result = CommandLine.executeSu(mount, "rm odm/media/bootanimation.zip", "sync");
            return result.exitCode == 0;
        }
        return false;
    }

    /**
     * The log text is built by string concatenation of each `ExecuteResult`. Success is judged by
     * scanning installed packages again, not by the shell codes.
     */
    public static boolean uninstallMagicPlayer(Context context) {
        String result = "uninstall >>> \n";

        // On the old partition layout, the player's files under /system/app are also deleted
        // before the package manager uninstall.
        if (!DeviceProperties.isNewPartition()) {
            result += CommandLine.executeSu(CMD_REMOUNT_SYSTEM, "rm /system/app/MagicPlayer*");
        }
        result += CommandLine.executeSu("pm uninstall " + PACKAGE_PLAYER);
        result += CommandLine.executeSu("pm uninstall " + PACKAGE_SERVICES);

        Log.d(TAG, "uninstall: " + result);
        return !isMagicPlayerInstall(context);
    }

    public static boolean uninstallDisplayAdjust() {
        // `rm -rf` is the last line run, and it does not fail just because nothing matched.
        CommandLine.ExecuteResult ret = CommandLine.executeSu(CMD_REMOUNT_SYSTEM, "rm -rf /system/app/DisplayAdjust*");
        String result = "uninstallDA >>> \n";
        result += ret;
        Log.d(TAG, "uninstallDA: " + result);
        return ret.exitCode == 0;
    }

    /**
     * Returns true if either the player package or the services package is present.
     */
    public static boolean isMagicPlayerInstall(Context context) {
        boolean exists = false;
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            if (info.packageName.equals(PACKAGE_PLAYER)
                    || info.packageName.equals(PACKAGE_SERVICES)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public static boolean isApkInstall(Context context, String packageName) {
        boolean exists = false;
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            if (info.packageName.equals(packageName)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /// < =============== 关机 ===============
    public static void shutdown(Context context) {
        Log.d(TAG, "request shutdown..");

        // `reboot -p` powers the device off through the root shell.
        CommandLine.executeSu("reboot -p");
    }

    public static boolean setSystemProperty(final String prop, final String value) {
        // Null arguments return false without attempting the call. Otherwise true means only that
        // the reflective call did not throw.
        if (prop == null || value == null) {
            return false;
        }
        boolean result = false;
        try {
            final Class<?> systempropertiesclass = Class.forName("android.os.SystemProperties");
            final Method setproperty = systempropertiesclass.getMethod("set", String.class, String.class);
            setproperty.invoke(null, prop, value);
            result = true;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the reflective lookup or the call throws.
     */
    public static String getSystemProperty(final String prop) {
        String result = null;
        try {
            final Class<?> systempropertiesclass = Class.forName("android.os.SystemProperties");
            final Method getproperty = systempropertiesclass.getMethod("get", String.class);
            result = (String) getproperty.invoke(null, prop);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
