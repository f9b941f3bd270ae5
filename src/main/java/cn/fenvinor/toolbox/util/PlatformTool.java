/*
 * Maps the differences between boards and Android versions onto concrete shell commands, file
 * paths, system properties and settings keys, all through static members. The static initializer
 * runs once on first use of the class. It picks the USB mode commands, the remount command and the
 * boot script paths from DeviceProperties.getDeviceType, the SDK level and the partition layout.
 * It also derives the sysfs substrings that the USB mode methods use to find the mode line in a
 * script. The script editors read a script line by line and rebuild it with one line changed, then
 * write it back through writeUsbMode or writeStartApp. The display, bar and adb methods write to
 * one of Settings, live system properties or a build.prop editor, chosen per board. Each getter
 * reads from the same store its setter writes, and the rotation getters turn degree strings back
 * into indexes 0–3 with tryParseInt.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 记录平台特有部分功能的接口类
 */

public class PlatformTool {
    private static final String TAG = "PlatformTool";
    /**
     * Shell command that forces USB host mode on this board, chosen in the static initializer. It
     * is written as a line into the boot script by setUsbMode and run directly by setUsbModeOnce.
     * getUsbMode also matches script lines against it, so it must differ in text from
     * FORCE_DEVICE_MODE.
     */
    private static String FORCE_HOST_MODE;
    /**
     * Counterpart of FORCE_HOST_MODE for device (peripheral) mode. It is set in the same switch
     * case, so the two always target the same node or tool.
     */
    private static String FORCE_DEVICE_MODE;

    /**
     * Settings.Global keys that are used only on the M8D. On that board they hold "enabled" flags,
     * and the bar getters and setters invert them.
     */
    public static final String STATUS_BAR_ENABLED = "status_bar_enabled";
    public static final String NAVIGATION_BAR_ENABLED = "navigation_bar_enabled";
    public static final String PULLUP_TO_SHOW_NAVIGATION_BAR_ENABLED = "pullup_to_show_navigation_bar_enabled";
    /**
     * Passed as the last command of most executeSu batches, so that changed files and settings are
     * flushed after the other commands run.
     */
    public static final String SYNC = "sync";

    /**
     * Remount command run before a script is copied into place on the old partition layout:
     * /vendor or /odm from P on, /system before P. It is null only on new-partition boards before
     * P, and the write helpers do not run it for new-partition boards.
     */
    private static String REMOUNT_COMMAND;
    /**
     * Boot script that holds the player's "am start" line. It is read and rewritten by the
     * autostart methods and by setUsbMode before P.
     */
    private static String START_APP_PATH;
    /**
     * Script that holds the USB mode line. Before P it names the same file as START_APP_PATH, so
     * both kinds of edit land in one script there.
     */
    private static String USB_MODE_PATH;

    /**
     * Part of FORCE_HOST_MODE from "sys" up to, but not including, its last character. A line that
     * contains it is treated as a USB mode line whatever value it echoes.
     */
    private static String oldHostPath = "";
    /**
     * Device-mode counterpart of oldHostPath. In the default case it equals oldHostPath, because
     * both commands write to the same force_usb_mode node.
     */
    private static String oldDevPath = "";
    /**
     * Broadcast actions sent after the bar settings change on boards other than the M8D. Only the
     * receiver of each action decides its effect.
     */
    private static final String ACTION_SHOW_NAVIGATION_BAR = "cn.fenvinor.action.SHOW_NAVIGATION_BAR";
    private static final String ACTION_HIDE_NAVIGATION_BAR = "cn.fenvinor.action.HIDE_NAVIGATION_BAR";
    private static final String ACTION_AUTO_NAVIGATION_BAR = "cn.fenvinor.action.AUTO_NAVIGATION_BAR";
    private static final String ACTION_SWIPE_FROM_BOTTOM = "cn.fenvinor.action.SWIPE_FROM_BOTTOM";
    private static final String ACTION_SHOW_STATUS_BAR = "cn.fenvinor.action.SHOW_STATUS_BAR";
    private static final String ACTION_HIDE_STATUS_BAR = "cn.fenvinor.action.HIDE_STATUS_BAR";

    static {
        // Read once here. The methods below call getDeviceType again each time rather than caching
        // it.
        int deviceType = DeviceProperties.getDeviceType();
        // Host and device commands of one type must differ in text, because getUsbMode tells them
        // apart by substring. The 40S, 133T and 133M use "cat" of a node, the M8D uses hd-tool, and
        // the rest echo a value.
        switch (deviceType) {
            // The M20 and 3288S share a USB PHY node. From Q on they write host or peripheral to
            // otg_mode. Before Q they write 1 or 2 to the usb20_otg driver node, the same commands
            // as the default case.
            case DeviceType.M20:
            case DeviceType.HD_3288S:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FORCE_HOST_MODE = "echo host > /sys/devices/platform/ff770000.syscon/ff770000.syscon:usbphy/phy/phy-ff770000.syscon:usbphy.1/otg_mode";
                    FORCE_DEVICE_MODE = "echo peripheral > /sys/devices/platform/ff770000.syscon/ff770000.syscon:usbphy/phy/phy-ff770000.syscon:usbphy.1/otg_mode";
                } else {
                    FORCE_HOST_MODE = "echo 1 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode";
                    FORCE_DEVICE_MODE = "echo 2 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode";
                }
                break;
            // The M30 and 3399F use the otg_mode node of a different PHY from Q on, and the
            // dwc3_mode node of the controller before Q.
            case DeviceType.M30:
            case DeviceType.HD_3399F:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FORCE_HOST_MODE = "echo host > /sys/devices/platform/ff770000.syscon/ff770000.syscon:usb2-phy@e450/otg_mode";
                    FORCE_DEVICE_MODE = "echo peripheral > /sys/devices/platform/ff770000.syscon/ff770000.syscon:usb2-phy@e450/otg_mode";
                } else {
                    FORCE_HOST_MODE = "echo host > /sys/devices/platform/usb@fe800000/dwc3_mode";
                    FORCE_DEVICE_MODE = "echo peripheral > /sys/devices/platform/usb@fe800000/dwc3_mode";
                }
                break;
            // On the 40S, reading a node is what switches the mode, and the host and device nodes
            // differ. The derived paths therefore differ too: "sys/devices/soc.0/usbc0.2/usb_hos"
            // and "…/usb_devic".
            case DeviceType.HD_40S:
                FORCE_HOST_MODE = "cat /sys/devices/soc.0/usbc0.2/usb_host";
                FORCE_DEVICE_MODE = "cat /sys/devices/soc.0/usbc0.2/usb_device";
                break;
            // The 972S switches through a power-control otg node, with 1 for host and 0 for
            // device.
            case DeviceType.HD_972S:
                FORCE_HOST_MODE = "echo 1 > /sys/devices/platform/pwrioctrl/otg";
                FORCE_DEVICE_MODE = "echo 0 > /sys/devices/platform/pwrioctrl/otg";
                break;
            case DeviceType.HD_3566S:
            case DeviceType.HD_3568S:
            case DeviceType.HD_3568V:
                FORCE_HOST_MODE = "echo host > /sys/devices/platform/fe8a0000.usb2-phy/otg_mode";
                FORCE_DEVICE_MODE = "echo peripheral > /sys/devices/platform/fe8a0000.usb2-phy/otg_mode";
                break;
            // Same node-reading scheme as the 40S, under /sys/devices/platform/soc/usbc0.
            case DeviceType.HD_133T:
            case DeviceType.HD_133M:
                FORCE_HOST_MODE = "cat /sys/devices/platform/soc/usbc0/usb_host";
                FORCE_DEVICE_MODE = "cat /sys/devices/platform/soc/usbc0/usb_device";
                break;
            // The M8D switches through hd-tool, with no sysfs path. getUsbMode and setUsbMode
            // handle it on separate branches.
            case DeviceType.HD_M8D:
                FORCE_HOST_MODE = "hd-tool -s usbmode host";
                FORCE_DEVICE_MODE = "hd-tool -s usbmode device";
                break;
            // Any board not listed, including an unknown type, falls back to the usb20_otg
            // force_usb_mode node.
            default:
                FORCE_HOST_MODE = "echo 1 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode";
                FORCE_DEVICE_MODE = "echo 2 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode";
                break;
        }

        // From P on, the 133T and 133M remount /vendor and all others remount /odm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (deviceType == DeviceType.HD_133T || deviceType == DeviceType.HD_133M) {
                REMOUNT_COMMAND = "mount -o rw -o remount /vendor";
            } else {
                REMOUNT_COMMAND = "mount -o rw -o remount /odm";
            }
            // New-partition boards keep both scripts under /hddata. Otherwise the /odm/fenvinor
            // script with the .sh suffix is used when start_app.sh exists, and the names without a
            // suffix are used when it does not.
            if (DeviceProperties.isNewPartition()) {
                START_APP_PATH = "/hddata/start_app.sh";
                USB_MODE_PATH = "/hddata/usb_mode.sh";
            } else {
                if (new File("/odm/fenvinor/start_app.sh").exists()) {
                    START_APP_PATH = "/odm/fenvinor/start_app.sh";
                    USB_MODE_PATH = "/odm/fenvinor/usb_mode.sh";
                } else {
                    START_APP_PATH = "/odm/fenvinor/start_app";
                    USB_MODE_PATH = "/odm/fenvinor/usb_mode";
                }
            }
        } else {
            // Before P, USB_MODE_PATH is deliberately the start_app script, so the USB line and
            // the player line share one file.
            if (DeviceProperties.isNewPartition()) {
                START_APP_PATH = "/hddata/start_app.sh";
                USB_MODE_PATH = "/hddata/start_app.sh";
                REMOUNT_COMMAND = null;
            } else {
                REMOUNT_COMMAND = "mount -o rw -o remount /system";
                // The choice between start_app.sh and start_app is made once, from whether the .sh
                // file exists when the class loads.
                if (new File("/system/bin/start_app.sh").exists()) {
                    START_APP_PATH = "/system/bin/start_app.sh";
                    USB_MODE_PATH = "/system/bin/start_app.sh";
                } else {
                    START_APP_PATH = "/system/bin/start_app";
                    USB_MODE_PATH = "/system/bin/start_app";
                }
            }
        }

        // indexOf("sys") finds the first "sys" in the command, which in every echo and cat command
        // above is the start of the /sys path.
        int hostSysIndex = FORCE_HOST_MODE.indexOf("sys");
        int deviceSysIndex = FORCE_DEVICE_MODE.indexOf("sys");
        // For the M8D neither command contains "sys", so both paths stay empty. getUsbMode and
        // setUsbMode return early for the M8D, before any line comparison.
        if (hostSysIndex != -1) {
            // Dropping the last character leaves a path prefix. For "echo 1 >
            // /sys/bus/platform/drivers/usb20_otg/force_usb_mode" the result is
            // "sys/bus/platform/drivers/usb20_otg/force_usb_mod". A script line that contains it
            // matches whether or not it has the leading slash.
            oldHostPath = FORCE_HOST_MODE.substring(hostSysIndex, FORCE_HOST_MODE.length() - 1);
        }
        if (deviceSysIndex != -1) {
            oldDevPath = FORCE_DEVICE_MODE.substring(deviceSysIndex, FORCE_DEVICE_MODE.length() - 1);
        }
    }

    /**
     * RK平台写MAC到flash
     */
    private static final int MAC_OFFSET = 0x40;
    /**
     * The MAC is 6 bytes at offset 0x40 (64) of the file from getRKMacFile, bytes 64–69. It does
     * not overlap the device ID field at 0x100.
     */
    private static final int MAC_LENGTH = 6;

    /**
     * Writes the given bytes at offset 0x40 through FileUtils.writeData and returns its result.
     * The array is passed as given, with no length check here.
     */
    public static boolean writeMacFile(byte[] mac) {
        return FileUtils.writeData(mac, DeviceProperties.getRKMacFile(), MAC_OFFSET);
    }

    /**
     * Reads back MAC_LENGTH bytes from offset 0x40 of the same file that writeMacFile writes.
     */
    public static byte[] readMacFile() {
        return FileUtils.readData(DeviceProperties.getRKMacFile(), MAC_OFFSET, MAC_LENGTH);
    }

    /**
     * RK平台写DeviceId到flash
     */
    private static final int DEVICE_ID_OFFSET = 0x100;
    /**
     * The device ID field is 16 bytes at offset 0x100 (256), bytes 256–271 of the same file as the
     * MAC.
     */
    private static final int DEVICE_ID_LENGTH = 16;

    public static boolean writeDeviceId(String cardId) {
        // 写入flash
        String file = DeviceProperties.getRKMacFile();
        // getFixBytes turns the ID into an array of DEVICE_ID_LENGTH bytes, so the write always
        // covers the whole 16-byte field.
        byte[] data = DataUtils.getFixBytes(cardId, DEVICE_ID_LENGTH);
        return FileUtils.writeData(data, file, DEVICE_ID_OFFSET);
    }

    /**
     * Reads the 16-byte field and turns it into a String with DataUtils.parseString.
     */
    public static String readDeviceId() {
        byte[] bytes = FileUtils.readData(DeviceProperties.getRKMacFile(), DEVICE_ID_OFFSET, DEVICE_ID_LENGTH);
        return DataUtils.parseString(bytes);
    }

    /**
     * @return 0->获取失败 ；1->host; 2->device
     */
    public static int getUsbMode() {
        // For the M8D the mode is queried from hd-tool. Output containing "host" gives 1, and
        // anything else gives 2, including empty output or a failed command. So 0 is never
        // returned for this board.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            // The trailing space in the command is part of the string passed to execute.
            CommandLine.ExecuteResult result = CommandLine.execute("hd-tool -g usbmode ");
            if (!TextUtils.isEmpty(result.output) && result.output.contains("host")) {
                return 1;
            }
            return 2;
        }
        // All other boards read the mode from the USB_MODE_PATH script, not from the hardware. The
        // result shows what will be applied at boot, as setUsbMode last wrote it.
        File file = new File(USB_MODE_PATH);
        // If the script cannot be read, chmod755 is tried first. If that does not help, opening
        // the file throws and the method returns 0.
        if (!file.canRead()) {
            CmdUtils.chmod755(file.getAbsolutePath());
        }
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            String line;
            // Scans from the top. The first mode line that matches one of the two commands decides
            // the result.
            while ((line = reader.readLine()) != null) {
                Log.e(TAG, "line = " + line);
                // Commented-out lines are skipped, so a disabled mode command does not count as
                // the current mode.
                if (line.startsWith("#")) {
                    continue;
                }
                // A line is only considered if it mentions this board's mode path. Other commands
                // in the script are ignored even when they contain "host".
                if (line.contains(oldHostPath) || line.contains(oldDevPath)) {
                    // replaceFirst removes the first slash, so a line written without the leading
                    // slash also matches. For example "echo host > /sys/…/otg_mode" becomes "echo
                    // host > sys/…/otg_mode".
                    String host = FORCE_HOST_MODE.replaceFirst("/", "");
                    String device = FORCE_DEVICE_MODE.replaceFirst("/", "");
                    // Host is tested before device. In the default case both commands share a path
                    // and differ only in "echo 1" against "echo 2", so the full command text tells
                    // them apart. A mode line that matches neither command is passed over.
                    if (line.contains(FORCE_HOST_MODE) || line.contains(host)) {
                        return 1;
                    } else if (line.contains(FORCE_DEVICE_MODE) || line.contains(device)) {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 means that no matching mode line was found or that reading the script failed.
        return 0;
    }

    public static boolean setUsbMode(Context context, boolean host) {
        int deviceType = DeviceProperties.getDeviceType();
        // For the M8D no script is edited. The plain set command and the "-r" variant run in one
        // executeSu batch with sync, and the result is true only when that batch exits with 0.
        if (deviceType == DeviceType.HD_M8D) {
            String modeStr = host ? FORCE_HOST_MODE : FORCE_DEVICE_MODE;
            String cmd = host ? "hd-tool -s usbmode host -r " : "hd-tool -s usbmode device -r ";
            return CommandLine.executeSu(modeStr, cmd, SYNC).exitCode == 0;
        }
        // Other boards rewrite the USB_MODE_PATH script so that the mode survives a reboot. The
        // change is then applied at once through setUsbModeOnce.
        File file = new File(USB_MODE_PATH);
        if (!file.canRead()) {
            CmdUtils.chmod755(file.getAbsolutePath());
        }
        StringBuilder builder = new StringBuilder();
        boolean success = false;
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every mode line is removed, and the new command takes the place of the first
                // one. Duplicate mode lines later in the file are dropped, so the result holds
                // exactly one. Unlike getUsbMode, commented mode lines are matched and replaced
                // here too.
                if (line.contains(oldHostPath) || line.contains(oldDevPath)) {
                    if (!success) {
                        builder.append(host ? FORCE_HOST_MODE : FORCE_DEVICE_MODE).append("\n");
                        success = true;
                    }
                } else {
                    builder.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // No mode line was found, so the command is appended at the end of the script.
        if (!success) {
            int length = builder.length();
            // Each kept line ends in "\n", so the check looks at the character before the final
            // newline. For "a\nb\n", charAt(2) is 'b', so a blank line is added before the
            // command. A script that already ends in an empty line gets no extra blank line.
            if (length >= 2 && builder.charAt(length - 2) != '\n') {
                builder.append("\n");
            }
            // Both SDK branches append the same command line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.append(host ? FORCE_HOST_MODE : FORCE_DEVICE_MODE).append("\n");
            } else {
                try {
                    builder.append(host ? FORCE_HOST_MODE : FORCE_DEVICE_MODE).append("\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The 972S and P and later write USB_MODE_PATH, the file read above. All others write
        // START_APP_PATH, which before P is the same path as USB_MODE_PATH.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_972S) {
            if (!writeUsbMode(context, builder.toString())) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!writeUsbMode(context, builder.toString())) {
                return false;
            }
        } else if (!writeStartApp(context, builder.toString())) {
            return false;
        }
        // The script has already been saved at this point. The immediate switch runs without its
        // result being checked, so true reports the script write, not the switch.
        setUsbModeOnce(host);
        return true;
    }

    /**
     * Runs the mode command once with executeSu and does not touch any script. The mode set this
     * way does not persist on its own, and on the M8D it runs the command without "-r".
     */
    public static boolean setUsbModeOnce(boolean host) {
        return CommandLine.executeSu(host ? FORCE_HOST_MODE : FORCE_DEVICE_MODE).exitCode == 0;
    }

    /**
     * 复制lcdparamservice到系统目录
     */
    public static boolean fixLcdParamService(Context context) {
        // The binary is first copied from the app's assets into its files dir. Then, in one
        // executeSu batch, /system is remounted writable, the file is force-copied over
        // /system/bin/lcdparamservice, made mode 777, and synced.
        String target = new File(context.getFilesDir(), "lcdparamservice").getAbsolutePath();
        if (!FileUtils.copyAssets(context, "lcdparamservice", target)) {
            return false;
        }
        String systemPath = "/system/bin/lcdparamservice";
        String command1 = "mount -o rw,remount /system";
        String command2 = "cp -f " + target + " " + systemPath;
        String command3 = "chmod 777 " + systemPath;
        CommandLine.ExecuteResult result = CommandLine.executeSu(command1, command2, command3, SYNC);
        Log.d(TAG, "fixLcdParamService: " + result);
        // The result is the exit code of the whole batch, so a failure of any step surfaces only
        // through that code.
        return result.exitCode == 0;
    }

    /**
     * 重新拷贝蓝牙库libbt-vendor.so到系统目录
     */
    public static boolean fixBlueToothLib(Context context) {
        // Same asset, copy and chmod sequence as fixLcdParamService, but it remounts /vendor and
        // replaces /vendor/lib/libbt-vendor.so.
        String target = new File(context.getFilesDir().getAbsolutePath(), "libbt-vendor.so").getAbsolutePath();
        if (!FileUtils.copyAssets(context, "libbt-vendor.so", target)) {
            return false;
        }
        String systemPath = "/vendor/lib/libbt-vendor.so";
        String command1 = "mount -o rw,remount /vendor";
        String command2 = "cp -f " + target + " " + systemPath;
        String command3 = "chmod 777 " + systemPath;
        CommandLine.ExecuteResult result = CommandLine.executeSu(command1, command2, command3, SYNC);
        Log.d(TAG, "fixBlueToothLib: " + result);
        return result.exitCode == 0;
    }

    public static boolean fixStartApp(Context context) {
        // Restores the bundled start_app.sh over /system/bin/start_app.sh. It always targets the
        // /system path, whatever START_APP_PATH is on this board.
        String target = new File(context.getFilesDir(), "start_app.sh").getAbsolutePath();
        if (!FileUtils.copyAssets(context, "start_app.sh", target)) {
            return false;
        }
        String systemPath = "/system/bin/start_app.sh";
        String command1 = "mount -o rw,remount /system";
        String command2 = "cp " + target + " " + systemPath;
        String command3 = "chmod 777 " + systemPath;
        CommandLine.ExecuteResult result = CommandLine.executeSu(command1, command2, command3, SYNC);
        Log.d(TAG, "writeStartApp: " + result);
        return result.exitCode == 0;
    }

    /**
     * From N on, the text is staged in the app's files dir as usb_mode.sh and copied over
     * USB_MODE_PATH with executeSu. New-partition boards skip the remount because /hddata is used.
     * The result is the batch exit code.
     */
    private static boolean writeUsbMode(Context context, String data) {
        Log.d(TAG, "writeUsbMode: \n" + data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File fixFile = new File(context.getFilesDir(), "usb_mode.sh");
            if (!FileUtils.writeText(data, fixFile)) {
                return false;
            }
            String command2 = "cp " + fixFile.getAbsolutePath() + " " + USB_MODE_PATH;
            CommandLine.ExecuteResult result;
            if (DeviceProperties.isNewPartition()) {
                result = CommandLine.executeSu(command2, SYNC);
            } else {
                result = CommandLine.executeSu(REMOUNT_COMMAND, command2, SYNC);
            }
            Log.d(TAG, "writeUsbMode: " + result);
            return result.exitCode == 0;
        }
        // Before N the file is written directly from the app process. chmod777 runs first when the
        // file is not writable, and the result of writeText is returned.
        File file = new File(USB_MODE_PATH);
        if (!file.canWrite()) {
            CmdUtils.chmod777(USB_MODE_PATH);
        }
        return FileUtils.writeText(data, file);
    }

    /**
     * Same two-way scheme as writeUsbMode, staging start_app.sh and copying it to START_APP_PATH.
     * setUsbMode uses it before P, where both paths name the same file.
     */
    private static boolean writeStartApp(Context context, String data) {
        Log.d(TAG, "writeStartApp: \n" + data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File fixFile = new File(context.getFilesDir(), "start_app.sh");
            if (!FileUtils.writeText(data, fixFile)) {
                return false;
            }
            String command2 = "cp " + fixFile.getAbsolutePath() + " " + START_APP_PATH;
            CommandLine.ExecuteResult result;
            if (DeviceProperties.isNewPartition()) {
                result = CommandLine.executeSu(command2, SYNC);
            } else {
                result = CommandLine.executeSu(REMOUNT_COMMAND, command2, SYNC);
            }
            Log.d(TAG, "writeStartApp: " + result);
            return result.exitCode == 0;
        }
        File file = new File(START_APP_PATH);
        if (!file.canWrite()) {
            CmdUtils.chmod777(START_APP_PATH);
        }
        return FileUtils.writeText(data, file);
    }

    /**
     * 开机是否自启动播放器
     *
     * @return true->自启动播放器
     */
    public static boolean isMagicPlayerAutoStart() {
        // The first line that has both "am start" and the player package decides the answer.
        // Commented out gives false, an "NonActivity" target gives false, and anything else gives
        // true.
        File file = new File(START_APP_PATH);
        if (!file.canRead()) {
            CmdUtils.chmod755(file.getAbsolutePath());
        }
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that mention only one of the two strings are not player launch lines and
                // are skipped.
                if (line.contains("am start") && line.contains("cn.fenvinor.lcd.player")) {
                    if (line.startsWith("#")) {
                        return false;
                    } else if (line.contains("NonActivity")) {
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no launch line, or if the script cannot be read, autostart counts as off.
        return false;
    }

    /**
     * 更改自启动状态
     *
     * @return 0,禁用自启动; 1,自启动播放器; -1,修改失败
     */
    public static int changeMagicPlayerAutoStartState(Context context) {
        // Toggles the player launch line in START_APP_PATH and writes the whole script back
        // through writeStartApp. The new state comes from the last launch line changed.
        File file = new File(START_APP_PATH);
        if (!file.canRead()) {
            CmdUtils.chmod755(file.getAbsolutePath());
        }
        StringBuilder builder = new StringBuilder();
        int result = -1;
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The cases are tested in this order. A commented line is only uncommented:
                // substring(1) drops the "#" and its activity name stays as it was, and the result
                // is 1.
                if (line.contains("am start") && line.contains("cn.fenvinor.lcd.player")) {
                    if (line.startsWith("#")) {
                        builder.append(line.substring(1)).append("\n");
                        result = 1;
                    } else if (line.contains("NonActivity")) {
                        // replaceFirst changes only the first occurrence. "…/.NonActivity" becomes
                        // "…/.PlayerActivity", so the player starts at boot and the result is 1.
                        builder.append(line.replaceFirst("NonActivity", "PlayerActivity")).append("\n");
                        result = 1;
                    } else if (line.contains("PlayerActivity")) {
                        // The reverse edit turns autostart off, and the result is 0.
                        builder.append(line.replaceFirst("PlayerActivity", "NonActivity")).append("\n");
                        result = 0;
                    }
                } else {
                    builder.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // With no launch line the script is still written back with the same lines, and -1 is
        // returned. A failed write also gives -1.
        return writeStartApp(context, builder.toString()) ? result : -1;
    }

    /**
     * 0， 显示； 1，隐藏
     */
    public static int getNavBarState(Context context) {
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            int state = Settings.Global.getInt(context.getContentResolver(), NAVIGATION_BAR_ENABLED, 1);
            // The M8D stores an "enabled" flag. abs(state - 1) turns 1 into 0 (shown) and 0 into 1
            // (hidden). A missing value defaults to 1, which means shown.
            return Math.abs(state - 1);
        }
        // Other boards store a hide flag in Settings.System, where 1 means hidden. getInt without
        // a default throws when the key is absent, so a missing key logs a warning and returns 0,
        // shown.
        int state = 0;
        try {
            state = Settings.System.getInt(context.getContentResolver(), "FenvinorHideNavigation");
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
        }
        return state;
    }

    /**
     * 0， 显示； 1，隐藏
     */
    public static void setNavBarState(Context context, final int state) {
        Log.e("WindowManager", "state = " + state);
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            // Inverted the same way as in getNavBarState. The M8D sends no broadcast.
            Settings.Global.putInt(context.getContentResolver(), NAVIGATION_BAR_ENABLED, Math.abs(state - 1));
            CommandLine.executeSu(SYNC);
            return;
        }
        // A failed write is only printed. The sync and the broadcast below still go out.
        try {
            Settings.System.putInt(context.getContentResolver(), "FenvinorHideNavigation", state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommandLine.executeSu(SYNC);
        // Only 0 maps to the show action. Any other state, not only 1, sends the hide action.
        final String action = state == 0 ? ACTION_SHOW_NAVIGATION_BAR : ACTION_HIDE_NAVIGATION_BAR;
        Log.d(TAG, "setNavBarState: broadcast >> " + action);
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the ACTION_AUTO_NAVIGATION_BAR broadcast with the delay in the "AutoHideDelay"
     * extra. Nothing is stored, and the delay is passed on as given.
     */
    public static void setAutoHideNavBar(Context context, int delay) {
        try {
            Intent intent = new Intent(ACTION_AUTO_NAVIGATION_BAR);
            intent.putExtra("AutoHideDelay", delay);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0， 显示； 1，隐藏
     */
    public static int getStatusBarState(Context context) {
        // Inverted the same way as the navigation bar. A missing global value of 1 gives 0, shown.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            int stateEnabled = Settings.Global.getInt(context.getContentResolver(), STATUS_BAR_ENABLED, 1);
            return Math.abs(stateEnabled - 1);
        }
        // Other boards read the "FenvinorHideStatusBar" flag. A missing key is logged and returns
        // 0.
        int state = 0;
        try {
            state = Settings.System.getInt(context.getContentResolver(), "FenvinorHideStatusBar");
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
        }
        return state;
    }

    /**
     * 0， 显示； 1，隐藏
     */
    public static void setStatusBarState(Context context, final int state) {
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            // Stored inverted, and with no broadcast for the M8D.
            Settings.Global.putInt(context.getContentResolver(), STATUS_BAR_ENABLED, Math.abs(state - 1));
            CommandLine.executeSu(SYNC);
            return;
        }
        // The flag is stored before the broadcast is sent, so a receiver that reads the setting
        // sees the new value.
        try {
            Settings.System.putInt(context.getContentResolver(), "FenvinorHideStatusBar", state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As for the navigation bar, only 0 means show.
        final String action = state == 0 ? ACTION_SHOW_STATUS_BAR : ACTION_HIDE_STATUS_BAR;
        CommandLine.executeSu(SYNC);
        Log.d(TAG, "setStatusBarState: broadcast >> " + action);
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Central control: on when the property reads "1".
     */
    public static boolean getCentralSwitch() {
        // Only the exact string "1" means on. null, "0" or any other value gives false.
        return "1".equals(SysPropUtils.getSystemProperty("persist.sys.central.control"));
    }

    /**
     * Writes "1" or "0", the only values getCentralSwitch tells apart.
     */
    public static boolean setCentralSwitch(boolean on) {
        return SysPropUtils.setSystemProperty("persist.sys.central.control", on ? "1" : "0");
    }

    /**
     * The LCD control port: one of the ro.player.serials entries, "" when none is set.
     */
    public static String getCentralSerialPort() {
        // Returns the property value as SysPropUtils gives it, with no parsing or check against a
        // list of ports.
        return SysPropUtils.getSystemProperty("persist.sys.central.serial");
    }

    public static boolean setCentralSerialPort(Context context, String port) {
        // The caller's package name is logged with the port.
        Log.d(TAG, "setCentralSerialPort: " + port + " (" + context.getPackageName() + ")");
        return SysPropUtils.setSystemProperty("persist.sys.central.serial", port);
    }

    public static void setHdmiStatusOn(boolean on) {
        // The boolean is stored as the words "on" or "off", not as 1 or 0.
        SysPropUtils.setSystemProperty("sys.hdmi_status.aux", on ? "on" : "off");
    }

    /**
     * Stores the mode number as given. Nothing here checks its range or applies it.
     */
    public static void setDualScreenMode(Context context, int mode) {
        Log.d(TAG, "setDualScreenMode: " + mode);
        try {
            Settings.System.putInt(context.getContentResolver(), "FenvinorDualScreenMode", mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key throws inside getInt, is logged, and gives mode 0.
     */
    public static int getDualScreenMode(Context context) {
        int mode = 0;
        try {
            mode = Settings.System.getInt(context.getContentResolver(), "FenvinorDualScreenMode");
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
        }
        return mode;
    }


    /**
     * 设置屏幕显示方向
     */
    public static void setUserRotation(Context context, int rotation) {
        // Automatic rotation is turned off first, because USER_ROTATION takes effect only when
        // ACCELEROMETER_ROTATION is 0. rotation is expected to be a Surface.ROTATION_ value, 0–3.
        // Any failure is printed and not reported.
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);
            CommandLine.executeSu(SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示旋转
     *
     * @param rotation 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static boolean setScreenRotation(Context context, int rotation) {
        // Every branch takes an index 0–3. The boards differ in the store they write, whether they
        // write degrees or the index, and which extra keys they set. The branches are checked in
        // order, so a named board takes its own branch even on Q or later.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_40S) {
            if (DeviceProperties.isNewPartition()) {
                HashMap<String, String> map = new HashMap<>();
                // The 40S stores degrees in persist.sys.rotation and the index in the einit key.
                map.put("persist.sys.rotation", String.valueOf(rotation * 90));
                map.put("persist.sys.rotation.einit", String.valueOf(rotation));
                return BuildProperties.modifyHdBuildProp(context, map);
            }
            // On the old partition layout the 40S sets only the live property, in degrees.
            return SysPropUtils.setSystemProperty("persist.sys.rotation", String.valueOf(rotation * 90));
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_972S) {
            // The 972S stores the index 0–3, not degrees, and getScreenRotation reads it back
            // without dividing.
            return SysPropUtils.setSystemProperty("persist.sys.builtinrotation", String.valueOf(rotation));
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_352C) {
            // The 352C writes degrees to the /hddata build prop along with the minui rotation
            // name. Rotation 2 gives "180" and "ROTATION_DOWN".
            String degrees = String.valueOf(rotation * 90);
            HashMap<String, String> map = new HashMap<>();
            map.put("ro.sf.main.hwrotation", degrees);
            map.put("sys.minui.default_rotation", getMinUIDefaultRotation(rotation));
            return BuildProperties.modifyHdBuildProp(context, map);
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_811V) {
            // The 811V uses orientation names, for example 1 becomes "portrait". Because of &&,
            // the build prop is only edited when setting the live property succeeds.
            String stringValue = getHLScreenRotationStr(rotation);
            HashMap<String, String> map = new HashMap<>();
            map.put("persist.prop.screenorientation", stringValue);
            map.put("sys.minui.default_rotation", getMinUIDefaultRotation(rotation));
            return SysPropUtils.setSystemProperty("persist.prop.screenorientation", stringValue) &&
                    BuildProperties.modifyHdBuildProp(context, map);
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_133T || DeviceProperties.getDeviceType() == DeviceType.HD_133M || DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            // Rotation 1 gives "90" and "ORIENTATION_90" for the SurfaceFlinger orientation key.
            String degrees = String.valueOf(rotation * 90);
            HashMap<String, String> map = new HashMap<>();
            map.put("ro.vendor.sf.rotation", degrees);
            map.put("ro.surface_flinger.primary_display_orientation", "ORIENTATION_" + degrees);
            if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
                // The M8D also stores the raw index for its external display orientation.
                map.put("persist.vendor.display.external.orientation", String.valueOf(rotation));
            }
            // Only the /hddata build prop gets the minui key. On the old layout the ODM build prop
            // is edited with the two degree keys, plus the external key on the M8D.
            if (DeviceProperties.isNewPartition()) {
                map.put("sys.minui.default_rotation", getMinUIDefaultRotation(rotation));
                return BuildProperties.modifyHdBuildProp(context, map);
            }
            return BuildProperties.modifyODMBuildProp(context, map);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String degrees = String.valueOf(rotation * 90);
            HashMap<String, String> map = new HashMap<>();
            map.put("ro.sf.main.hwrotation", degrees);
            map.put("ro.surface_flinger.primary_display_orientation", "ORIENTATION_" + degrees);
            if (DeviceProperties.isNewPartition()) {
                map.put("sys.minui.default_rotation", getMinUIDefaultRotation(rotation));
                return BuildProperties.modifyHdBuildProp(context, map);
            }
            return BuildProperties.modifyODMBuildProp(context, map);
        }
        // Before Q, on boards not named above, only ro.sf.hwrotation in degrees is written,
        // through modifyBuildProp.
        return BuildProperties.modifyBuildProp(context, "ro.sf.hwrotation", String.valueOf(rotation * 90));
    }

    /**
     * Inverse of getHLScreenRotationStr. null, an empty value or an unknown name gives 0, because
     * default shares the "landscape" case.
     */
    private static int getHLScreenRotationValue(String stringValue) {
        if (TextUtils.isEmpty(stringValue)) {
            return 0;
        }
        switch (stringValue) {
            case "landscape":
            default:
                return 0;
            case "portrait":
                return 1;
            case "seascape":
                return 2;
            case "upsideDown":
                return 3;
        }
    }

    /**
     * 显示屏幕旋转
     *
     * @return 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static int getScreenRotation() {
        // The store is chosen in the same order as setScreenRotation, so a value written there is
        // read back here.
        String degrees;
        if (DeviceProperties.getDeviceType() == DeviceType.HD_40S) {
            degrees = DeviceProperties.isNewPartition() ? BuildProperties.getHdBuildProp("/hddata/build.prop", "persist.sys.rotation") : SysPropUtils.getSystemProperty("persist.sys.rotation");
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_972S) {
            // The 972S value is already an index and is returned without dividing. An unparsable
            // value gives 0.
            return tryParseInt(SysPropUtils.getSystemProperty("persist.sys.builtinrotation"), 0);
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_352C) {
            degrees = BuildProperties.getHdBuildProp("/hddata/build.prop", "ro.sf.main.hwrotation");
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_811V) {
            String stringValue = BuildProperties.getHdBuildProp(
                    "/hddata/build.prop",
                    "persist.prop.screenorientation"
            );
            // The orientation name goes back to an index, for example "seascape" gives 2.
            return getHLScreenRotationValue(stringValue);
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_133T || DeviceProperties.getDeviceType() == DeviceType.HD_133M || DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            degrees = DeviceProperties.isNewPartition() ? BuildProperties.getHdBuildProp("/hddata/build.prop", "ro.vendor.sf.rotation") : BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "ro.vendor.sf.rotation");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            degrees = DeviceProperties.isNewPartition() ? BuildProperties.getHdBuildProp("/hddata/build.prop", "ro.sf.main.hwrotation") : BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "ro.sf.main.hwrotation");
        } else {
            degrees = BuildProperties.getBuildProp("ro.sf.hwrotation");
        }
        // Degrees are turned into an index by integer division, so "270" gives 3. A missing or
        // unparsable value gives 0.
        return tryParseInt(degrees, 0) / 90;
    }

    /**
     * 显示旋转
     *
     * @param rotation 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static boolean setAuxScreenRotation(Context context, int rotation) {
        // From Q on, the aux rotation goes into ro.sf.hwrotation as degrees and into the einit key
        // or keys as the index. Rotation 3 gives "270" and "3".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HashMap<String, String> map = new HashMap<>();
            map.put("ro.sf.hwrotation", String.valueOf(rotation * 90));
            // The 3568S and 3568V keep the index under two keys.
            if (DeviceProperties.getDeviceType() == DeviceType.HD_3568S || DeviceProperties.getDeviceType() == DeviceType.HD_3568V) {
                map.put("persist.sys.rotation.einit-1", String.valueOf(rotation));
                map.put("persist.sys.rotation.einit-2", String.valueOf(rotation));
            } else {
                map.put("persist.sys.rotation.einit", String.valueOf(rotation));
            }
            // New-partition boards edit /hddata/build.prop and the others edit the ODM build prop,
            // as for the main screen.
            if (DeviceProperties.isNewPartition()) {
                return BuildProperties.modifyHdBuildProp(context, map);
            }
            return BuildProperties.modifyODMBuildProp(context, map);
        }
        // Before Q only the index is stored, in the einit key, in the hd build prop or as a live
        // property.
        if (DeviceProperties.isNewPartition()) {
            return BuildProperties.modifyHdBuildProp(context, "persist.sys.rotation.einit", String.valueOf(rotation));
        }
        return SysPropUtils.setSystemProperty("persist.sys.rotation.einit", String.valueOf(rotation));
    }

    /**
     * 显示屏幕旋转
     *
     * @return 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static int getAuxScreenRotation() {
        // From Q on, the degree value in ro.sf.hwrotation is read back and divided by 90. It is
        // read from /hddata or from /odm/fenvinor to match the setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return tryParseInt(DeviceProperties.isNewPartition() ?
                            BuildProperties.getHdBuildProp("/hddata/build.prop", "ro.sf.hwrotation")
                            : BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "ro.sf.hwrotation"), 0)
                    / 90;
        }
        // Before Q the einit key already holds the index, so the parsed value is returned without
        // dividing.
        String degrees = DeviceProperties.isNewPartition() ?
                BuildProperties.getHdBuildProp("/hddata/build.prop", "persist.sys.rotation.einit")
                : SysPropUtils.getSystemProperty("persist.sys.rotation.einit");
        return tryParseInt(degrees, 0);
    }

    /**
     * 相机
     *
     * @param rotation 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static boolean setCameraRotation(int rotation) {
        // Camera rotations are stored as degrees, so index 2 is stored as "180".
        return SysPropUtils.setSystemProperty("persist.sys.camera.orientation", String.valueOf(rotation * 90));
    }

    public static int getCameraRotation() {
        String degrees = SysPropUtils.getSystemProperty("persist.sys.camera.orientation");
        // The parsed degrees are divided by 90, and a missing or unparsable value gives 0.
        return tryParseInt(degrees, 0) / 90;
    }

    /**
     * Same degree scheme as setCameraRotation, under the front-camera key.
     */
    public static boolean setFrontCameraRotation(int rotation) {
        return SysPropUtils.setSystemProperty("persist.sys.frontcamera.orientation", String.valueOf(rotation * 90));
    }

    public static int getFrontCameraRotation() {
        String degrees = SysPropUtils.getSystemProperty("persist.sys.frontcamera.orientation");
        return tryParseInt(degrees, 0) / 90;
    }

    /**
     * Same degree scheme under the back-camera key.
     */
    public static boolean setBackCameraRotation(int rotation) {
        return SysPropUtils.setSystemProperty("persist.sys.backcamera.orientation", String.valueOf(rotation * 90));
    }

    public static int getBackCameraRotation() {
        // Reads the degrees and divides them by 90, the inverse of setBackCameraRotation.
        String degrees = SysPropUtils.getSystemProperty("persist.sys.backcamera.orientation");
        return tryParseInt(degrees, 0) / 90;
    }

    /**
     * 设置Android是否忽略应用设置的屏幕方向, 设置为忽略，则会保持当前的显示方向
     *
     * @param ignoreKey true -> 忽略；false -> 不忽略
     */
    public static void setIgnoreAppOrientation(Context context, boolean ignoreKey) {
        try {
            // Stored as 1 or 0 in Settings.System and flushed with sync. Any failure is only
            // printed.
            Settings.System.putInt(context.getContentResolver(), "IgnoreAppOrientation", ignoreKey ? 1 : 0);
            CommandLine.executeSu(SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Android是否忽略应用设置的屏幕方向
     */
    public static boolean isIgnoreAppOrientation(Context context) {
        // The only difference between the branches is the missing-key case. On supported boards up
        // to O, a missing value defaults to 1 and so reads as true. On all other paths getInt
        // throws, the warning is logged, and the method returns false.
        if (DeviceProperties.isSupportIsIgnoreAppOrientation()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                try {
                    return Settings.System.getInt(context.getContentResolver(), "IgnoreAppOrientation", 1) == 1;
                } catch (Exception e) {
                    Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
                }
            } else {
                try {
                    return Settings.System.getInt(context.getContentResolver(), "IgnoreAppOrientation") == 1;
                } catch (Exception e) {
                    Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
                }
            }
        } else {
            try {
                return Settings.System.getInt(context.getContentResolver(), "IgnoreAppOrientation") == 1;
            } catch (Exception e) {
                Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * 触摸设备旋转
     *
     * @param rotation 0/1/2/3/4 -> 0°/90°/180°/270°/跟随屏幕旋转
     */
    public static boolean setTouchRotation(Context context, int rotation) {
        // Indexes 0–3 are stored as degrees, so 3 becomes 270. Any other value is stored as given,
        // for example -1 stays -1.
        if (rotation >= 0 && rotation < 4) {
            rotation *= 90;
        } else if (rotation == 4) {
            // Index 4 follows the screen. The current screen rotation is read once and stored in
            // degrees, so if the screen rotation is at index 1 the touch value becomes 90. It does
            // not follow later screen changes.
            rotation = getScreenRotation() * 90;
        }
        return SysPropUtils.setSystemProperty("persist.sys.touch.orientation", String.valueOf(rotation));
    }

    /**
     * 触摸设备旋转
     *
     * @return 0/1/2/3 -> 0°/90°/180°/270°
     */
    public static int getTouchRotation() {
        String degrees = SysPropUtils.getSystemProperty("persist.sys.touch.orientation");
        // A missing or unparsable value gives -1, which is not a multiple of 90 (-1 % 90 is -1 in
        // Java), so -1 is returned as is.
        int rotation = tryParseInt(degrees, -1);
        // Multiples of 90 become indexes, so "180" gives 2. Other stored values are returned raw,
        // so a value of 45 comes back as 45.
        return rotation % 90 == 0 ? rotation / 90 : rotation;
    }

    /**
     * 屏幕密度
     */
    public static boolean setLcdDensity(Context context, int lcdDensity) {
        // The store is chosen in order: the /hddata build prop on new-partition boards, then the
        // vendor build prop on the 972S, then the ODM build prop from Q on, and otherwise
        // build.prop.
        if (DeviceProperties.isNewPartition()) {
            return BuildProperties.modifyHdBuildProp(context, "ro.sf.lcd_density", String.valueOf(lcdDensity));
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_972S) {
            return BuildProperties.modifyVendorBuildProp(context, "ro.sf.lcd_density", String.valueOf(lcdDensity));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return BuildProperties.modifyODMBuildProp(context, "ro.sf.lcd_density", String.valueOf(lcdDensity));
        }
        return BuildProperties.modifyBuildProp(context, "ro.sf.lcd_density", String.valueOf(lcdDensity));
    }

    public static int getLcdDensity() {
        // The read source follows the same order as setLcdDensity: new partition, then the 972S,
        // then Q, then build.prop. The 972S is read from the live property. A missing value gives 0.
        String density = DeviceProperties.isNewPartition() ?
                BuildProperties.getHdBuildProp("/hddata/build.prop", "ro.sf.lcd_density")
                : DeviceProperties.getDeviceType() == DeviceType.HD_972S ?
                SysPropUtils.getSystemProperty("ro.sf.lcd_density")
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "ro.sf.lcd_density")
                : BuildProperties.getBuildProp("ro.sf.lcd_density");
        // A missing or unparsable density gives 0.
        return tryParseInt(density, 0);
    }


    /**
     * @param value  HWC_DISPLAY_PRIMARY
     * @param value1 HWC_DISPLAY_EXTERNAL
     * @return true -> 修改成功
     */
    public static boolean setPrimaryDisplay(Context context, String value, String value1) {
        // Both strings are stored as given under the primary and extend keys. From Q on they go
        // into vendor.hwc keys in the /hddata or ODM build prop.
        HashMap<String, String> map = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            map.put("vendor.hwc.device.primary", value);
            map.put("vendor.hwc.device.extend", value1);
            if (DeviceProperties.isNewPartition()) {
                return BuildProperties.modifyHdBuildProp(context, map);
            }
            return BuildProperties.modifyODMBuildProp(context, map);
        }
        // Before Q they use the sys.hwc key names in build.prop.
        map.put("sys.hwc.device.primary", value);
        map.put("sys.hwc.device.extend", value1);
        return BuildProperties.modifyBuildProp(context, map);
    }

    public static String getPrimaryDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the 3288S, 3566S and 3568S read the vendor build prop whatever the partition. Other
            // types read the hddata or odm file.
            return DeviceProperties.getDeviceType() == DeviceType.HD_3566S || DeviceProperties.getDeviceType() == DeviceType.HD_3568S || DeviceProperties.getDeviceType() == DeviceType.HD_3288S ? BuildProperties.getVendorBuildProp("vendor.hwc.device.primary") : DeviceProperties.isNewPartition() ? BuildProperties.getHdBuildProp("/hddata/build.prop", "vendor.hwc.device.primary") : BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "vendor.hwc.device.primary");
        }
        // Before Q the value is read from build.prop, where setPrimaryDisplay writes it.
        return BuildProperties.getBuildProp("sys.hwc.device.primary");
    }


    public static String getMainDisplay() {
        // Read from the live property, not from a build.prop file.
        return SysPropUtils.getSystemProperty("sys.hwc.device.main");
    }

    public static String getAuxDisplay() {
        // Read from the live property, like getMainDisplay.
        return SysPropUtils.getSystemProperty("sys.hwc.device.aux");
    }

    /**
     * 开启关闭adb网络调试
     *
     * @param enable true -> 开启
     */
    public static boolean setNetworkAdbEnable(Context context, boolean enable) {
        // Port 5555 turns network adb on and 0 turns it off.
        String port = enable ? "5555" : "0";
        // The port is stored first so that it survives a reboot. The result of that edit is
        // ignored.
        if (DeviceProperties.isNewPartition()) {
            BuildProperties.modifyHdBuildProp(context, "service.adb.tcp.port", port);
        } else if (DeviceProperties.getDeviceType() == DeviceType.HD_972S) {
            BuildProperties.modifyVendorBuildProp(context, "service.adb.tcp.port", port);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BuildProperties.modifyVendorBuildProp(context, "service.adb.tcp.port", port);
        } else {
            BuildProperties.modifyBuildProp(context, "service.adb.tcp.port", port);
        }
        // The live property is then set and adbd is stopped and started so the port applies at
        // once. The return value is the exit code of that executeSu batch.
        String command = "setprop service.adb.tcp.port " + port;
        String command1 = "stop adbd";
        String command2 = "start adbd";
        return CommandLine.executeSu(command, command1, command2, SYNC).exitCode == 0;
    }

    /**
     * @return true -> 开启
     */
    public static boolean isNetworkAdbEnable() {
        String command = "getprop service.adb.tcp.port";
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu(command);
        // True only when the command succeeds and its output contains "5555". An output of "0" or
        // an empty output gives false.
        return executeResult.exitCode == 0 && executeResult.output != null && executeResult.output.contains("5555");
    }

    /**
     * 开启关闭传感器旋转屏幕
     *
     * @param enable true -> 允许sensor旋转
     */
    public static boolean setSensorRotationEnable(Context context, boolean enable) {
        // Both the property and the ACCELEROMETER_ROTATION setting are written, and the result is
        // true only when both writes report success. An exception gives false.
        try {
            boolean result1 = SysPropUtils.setSystemProperty("persist.sys.sensor.rotation", enable ? "1" : "0");
            boolean result2 = Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
            CommandLine.executeSu(SYNC);
            return result1 && result2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return true -> 允许sensor旋转
     */
    public static boolean isSensorRotationEnable(Context context) {
        try {
            // Reads only the Settings value, not persist.sys.sensor.rotation. A missing key is
            // logged and gives false.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * 设置壁纸是否固定尺寸
     *
     * @param enable true ->固定尺寸
     */
    public static boolean setWallpaperFixSize(Context context, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The flag is stored as "true" or "false". From Q on it goes into the ODM build prop
            // and before Q into build.prop.
            return BuildProperties.modifyODMBuildProp(context, "ro.wallpaper.fixsize", String.valueOf(enable));
        }
        return BuildProperties.modifyBuildProp(context, "ro.wallpaper.fixsize", String.valueOf(enable));
    }

    public static boolean isWallpaperFixSize() {
        boolean fixSize = false;
        // From Q on the ODM file is read on every board, with no check for the new partition
        // layout.
        String fixStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? BuildProperties.getHdBuildProp("/odm/fenvinor/build.prop", "ro.wallpaper.fixsize") : BuildProperties.getBuildProp("ro.wallpaper.fixsize");
        try {
            // parseBoolean gives true only for "true" in any letter case. null or any other text
            // gives false.
            fixSize = Boolean.parseBoolean(fixStr);
        } catch (Exception ignored) {
        }
        return fixSize;
    }

    public static boolean fixMacAddress(Context context) {
        // The bundled boot.img is copied from assets into the cache dir. Then it is written over
        // the boot block partition with cat in one executeSu call, followed by sync.
        File fixFile = new File(context.getCacheDir(), "boot.img");
        String physicalPath = fixFile.getAbsolutePath();
        if (!FileUtils.copyAssets(context, "boot.img", physicalPath)) {
            return false;
        }
        // Both the staged image and the block device are made mode 777 before the copy. Their
        // results are not checked.
        CmdUtils.chmod777(fixFile.getAbsolutePath());
        String pathname = "/dev/block/platform/ff0f0000.dwmmc/by-name/boot";
        CmdUtils.chmod777(pathname);
        String command = "cat " + physicalPath + " >" + pathname;
        Log.d(TAG, "fixMacAddress: " + command);
        CommandLine.ExecuteResult result = CommandLine.executeSu(command, SYNC);
        Log.d(TAG, "fixMacAddress: " + result);
        // The result depends only on the exit code of the cat and sync batch.
        return result.exitCode == 0;
    }

    public static boolean resetScreenParam() {
        // Overwrites the start of the hddata block partition with zeros.
        String pathname = "/dev/block/platform/ff0f0000.dwmmc/by-name/hddata";
        CmdUtils.chmod777(pathname);
        // bs=512 count=32 covers 32 × 512 = 16384 bytes from the start of the partition.
        String command = "dd if=/dev/zero  of=" + pathname + " bs=512 count=32";
        CommandLine.ExecuteResult result = CommandLine.executeSu(command, SYNC);
        Log.d(TAG, command + " >>> " + result);
        return result.exitCode == 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null, empty or non-numeric input, and on
     * surrounding spaces such as " 90". Each of these returns defVal.
     */
    public static int tryParseInt(String s, int defVal) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ignored) {
        }
        return defVal;
    }

    public static void setUpSlideNavBar(Context context, int state) {
        // On the M8D the state goes into the Global flag unchanged, unlike the bar states. This
        // write is not inside a try block.
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            Settings.Global.putInt(context.getContentResolver(), PULLUP_TO_SHOW_NAVIGATION_BAR_ENABLED, state);
            return;
        }
        // Other boards store it in the "FenvinorAutoHideNavigation" System key, and a failure is
        // only printed.
        try {
            Settings.System.putInt(context.getContentResolver(), "FenvinorAutoHideNavigation", state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getUpSlideNavBar(Context context) {
        if (DeviceProperties.getDeviceType() == DeviceType.HD_M8D) {
            // The M8D keeps the raw enable flag (default 1), not inverted like the bar states.
            // Other boards default to 0.
            return Settings.Global.getInt(context.getContentResolver(), PULLUP_TO_SHOW_NAVIGATION_BAR_ENABLED, 1);
        }
        // The read passes a default of 0, so a missing key gives 0 without reaching the catch.
        int state = 0;
        try {
            state = Settings.System.getInt(context.getContentResolver(), "FenvinorAutoHideNavigation", 0);
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName() + ": " + e.getMessage());
        }
        return state;
    }

    public static boolean setUart3PinUse(Context ctx, int value) {
        // Mounts the lcdparam partition and rewrites hd_params.ini with the new uart3-func value.
        // The edited copy is staged in the files dir and copied back, then synced and unmounted in
        // one batch. The mount result is only logged.
        String mountCommand = "mount /dev/block/by-name/lcdparam /mnt/lcdparam";
        CommandLine.ExecuteResult mountResult = CommandLine.executeSu(mountCommand);
        Log.d(TAG, "setUart3PinUse mount: " + mountResult);
        String fixHdParamsIni = "";
        File file = new File("/mnt/lcdparam/hd_params.ini");
        String name = "uart3-func";
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
        ) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                boolean added = false;
                // Every line that contains "uart3-func" and is not commented is replaced, so value
                // 2 gives "uart3-func = 2;". If no such line exists, the file is copied back
                // without one.
                if (line.contains(name) && !line.startsWith("#")) {
                    builder.append(name).append(" = ").append(value).append(";").append("\n");
                    added = true;
                }
                if (!added) {
                    builder.append(line).append("\n");
                }
            }
            File fixFile = new File(ctx.getFilesDir(), "hd_params.ini");
            if (FileUtils.writeText(builder.toString(), fixFile)) {
                fixHdParamsIni = fixFile.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.d(TAG, "setUart3PinUse: " + e.getMessage());
        }
        // An empty path means that the read or the staging write failed. The partition is
        // unmounted and false is returned.
        if (TextUtils.isEmpty(fixHdParamsIni)) {
            String umount = "umount -v /mnt/lcdparam";
            CommandLine.ExecuteResult umountResult = CommandLine.executeSu(umount);
            Log.d(TAG, "setUart3PinUse umount: " + umountResult.exitCode);
            return false;
        }
        String command2 = "cp " + fixHdParamsIni + " /mnt/lcdparam/hd_params.ini";
        String umount = "umount -v /mnt/lcdparam";
        // The unmount is the last command of the batch, so the returned exit code comes from that
        // batch as a whole.
        CommandLine.ExecuteResult result = CommandLine.executeSu(command2, SYNC, umount);
        Log.d(TAG, "setUart3PinUse: " + result);
        return result.exitCode == 0;
    }

    public static int getUart3PinUse() {
        // Mounts the partition, scans hd_params.ini and unmounts it again, returning 1 or 2. The
        // unmount runs even if reading fails.
        String mountCommand = "mount /dev/block/by-name/lcdparam /mnt/lcdparam";
        CommandLine.ExecuteResult mountResult = CommandLine.executeSu(mountCommand);
        Log.d(TAG, "getUart3PinUse mount: " + mountResult);
        File file = new File("/mnt/lcdparam/hd_params.ini");
        String name = "uart3-func";
        // Defaults to 1 when the file or the key is missing.
        int value = 1;
        try (
                InputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines that split into exactly two parts around " = " are used. "uart3-func
                // = 2;" gives ["uart3-func", "2;"] and so the value 2.
                String[] split = line.split(" = ");
                if (split.length != 2) {
                    continue;
                }
                // A commented line starts with "#", so it fails startsWith and is ignored. A later
                // matching line overrides an earlier one.
                if (split[0].startsWith(name)) {
                    // Any value that contains the digit 2 counts as 2, and every other value
                    // counts as 1.
                    if (split[1].contains("2")) {
                        value = 2;
                    } else {
                        value = 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String umount = "umount -v /mnt/lcdparam";
        CommandLine.ExecuteResult result = CommandLine.executeSu(umount);
        Log.d(TAG, "getUart3PinUse umount: " + result);
        return value;
    }

    public static boolean setHdmiEnforceOut(boolean isEnforceOut) {
        int deviceType = DeviceProperties.getDeviceType();
        // Only the 3288S, 3566S, 3568S and 3399F take this path. The result is false when the HDMI status node does not
        // exist. The persistent property and the node are both set, then synced.
        if (deviceType == DeviceType.HD_3566S || deviceType == DeviceType.HD_3568S || deviceType == DeviceType.HD_3288S || deviceType == DeviceType.HD_3399F) {
            File hdmiPath = new File("sys/class/drm/card0-HDMI-A-1/", "status");
            if (!hdmiPath.exists()) {
                return false;
            }
            // The persistent property and the status node get the same word, on or off.
            if (isEnforceOut) {
                SysPropUtils.setSystemProperty("persist.force.hdmiout", "on");
                CommandLine.executeSu("echo on >  sys/class/drm/card0-HDMI-A-1/status");
            } else {
                SysPropUtils.setSystemProperty("persist.force.hdmiout", "off");
                CommandLine.executeSu("echo off >  sys/class/drm/card0-HDMI-A-1/status");
            }
            CommandLine.executeSu(SYNC);
            return true;
        }
        return false;
    }

    public static String getAndroidSn() {
        // Reads the board type once. The SN source depends on it and, for most boards, on
        // DeviceProperties.getSnVersion.
        int deviceType = DeviceProperties.getDeviceType();
        if (deviceType == DeviceType.HD_40S ||
                deviceType == DeviceType.HD_133T ||
                deviceType == DeviceType.HD_133M) {
            // For the 40S, 133T and 133M, SERIAL_NO uses ro.serialno, DEVICE_ID uses ro.deviceid,
            // and any other uses DeviceIdUtils.readSn(DeviceType.M10). Boards not listed below
            // fall through to the same checks with readSn(0).
            if (DeviceProperties.getSnVersion() == SnVersion.SERIAL_NO)
                return SysPropUtils.getSystemProperty("ro.serialno");
            if (DeviceProperties.getSnVersion() == SnVersion.DEVICE_ID)
                return SysPropUtils.getSystemProperty("ro.deviceid");
            return DeviceIdUtils.readSn(DeviceType.M10);
        } else if (deviceType == DeviceType.HD_972S) {
            // The 972S uses its own reader and does not check the SN version.
            return DeviceIdUtils.readSn972S();
        } else if (deviceType == DeviceType.HD_811V || deviceType == DeviceType.HD_352C) {
            // The 811V and 352C always use ro.deviceid, whatever the SN version.
            return SysPropUtils.getSystemProperty("ro.deviceid");
        }
        if (DeviceProperties.getSnVersion() == SnVersion.SERIAL_NO)
            return SysPropUtils.getSystemProperty("ro.serialno");
        if (DeviceProperties.getSnVersion() == SnVersion.DEVICE_ID)
            return SysPropUtils.getSystemProperty("ro.deviceid");
        return DeviceIdUtils.readSn(0);
    }


    /**
     * Maps indexes to the orientation names stored for the 811V. 0 and any out-of-range value give
     * "landscape", and for 0–3 it round-trips with getHLScreenRotationValue.
     */
    private static String getHLScreenRotationStr(int rotation) {
        if (rotation == 1) {
            return "portrait";
        } else if (rotation == 2) {
            return "seascape";
        } else if (rotation == 3) {
            return "upsideDown";
        } else {
            return "landscape";
        }
    }

    /**
     * Maps indexes to minui rotation names: 1 RIGHT, 2 DOWN, 3 LEFT. 0 and any other value give
     * "ROTATION_NONE".
     */
    private static String getMinUIDefaultRotation(int rotation) {
        if (rotation == 1) {
            return "ROTATION_RIGHT";
        } else if (rotation == 2) {
            return "ROTATION_DOWN";
        } else if (rotation == 3) {
            return "ROTATION_LEFT";
        } else {
            return "ROTATION_NONE";
        }
    }
}
