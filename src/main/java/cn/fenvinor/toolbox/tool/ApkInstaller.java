/*
 * Installs an APK over any existing version, with downgrades allowed, then launches the named
 * activity through one su call; success means exit code 0.
 */
package cn.fenvinor.toolbox.tool;

import android.util.Log;

import cn.fenvinor.toolbox.util.CommandLine;

public class ApkInstaller {

    private static final String TAG = "ApkInstaller";

    public static boolean installAndStart(String apkPath, String pkgName, String activityName) {
        Log.d(TAG, "installAndStart: >>> " + apkPath);
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu("pm install -r -d " + shellQuote(apkPath), "am start " + shellQuote(pkgName + "/" + activityName));
        Log.d(TAG, "installAndStart: " + executeResult);
        return executeResult.exitCode == 0;
    }

    /**
     * Wraps the argument in single quotes and turns each ' into '\'': it's becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

}
