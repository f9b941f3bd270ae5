package cn.fenvinor.toolbox.util;

import android.content.Context;

/**
 * Board commands run through the root shell.
 */
public class CmdUtils {
    private static final String KEYCODE_WAKEUP = "input keyevent 224";
    private static final String KEYCODE_SLEEP = "input keyevent 223";

    /**
     * Does nothing when the screen is on already.
     */
    public static boolean turnOnScreen(Context context) {
        if (AndroidUtils.isScreenOn(context)) return true;
        return CommandLine.executeSu(KEYCODE_WAKEUP).exitCode == 0;
    }

    /**
     * Does nothing when the screen is off already.
     */
    public static boolean turnOffScreen(Context context) {
        if (!AndroidUtils.isScreenOn(context)) return true;
        return CommandLine.executeSu(KEYCODE_SLEEP).exitCode == 0;
    }

    public static boolean reboot() {
        return CommandLine.executeSu("reboot").exitCode == 0;
    }

    public static boolean chmod777(String path) {
        return CommandLine.executeSu("chmod 777 " + path).exitCode == 0;
    }

    /**
     * Readable by every app, writable by the owner only.
     */
    public static boolean chmod644(String path) {
        return CommandLine.executeSu("chmod 644 " + path).exitCode == 0;
    }

    /**
     * Readable and runnable by every app, writable by the owner only.
     */
    public static boolean chmod755(String path) {
        return CommandLine.executeSu("chmod 755 " + path).exitCode == 0;
    }
}
