/*
 * Imports a push-account configuration from an external directory. loadExtPushAccountModel first
 * checks the given path with isPathValid, then requires a PushAccount subdirectory containing
 * PushAccount.json, copies that file into the app's internal files directory, and only then asks
 * ConfigSaveHelper for the model. A failed check or copy returns null.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.util.Log;

import cn.fenvinor.toolbox.model.PushAccountModel;

import java.io.File;

public class PushAccountUtils {
    private static final String TAG = "PushAccountUtils";

    public static PushAccountModel loadExtPushAccountModel(Context context, String path) {
        PushAccountModel config = null;
        boolean isPathValid = isPathValid(path);
        if (!isPathValid) {
            return config;
        }

        File configDir = new File(path, "PushAccount");
        if (!configDir.exists() || !configDir.isDirectory()) {
            Log.d(TAG, "loadExtPushAccountModel: +++ configDir is not exist");
            return config;
        }

        File configFile = new File(configDir, "PushAccount.json");
        if (!configFile.exists()) {
            Log.d(TAG, "loadExtPushAccountModel: +++ config json is not exist");
            return config;
        }

        // The destination has the same file name in getFilesDir(), so the copy targets one fixed
        // internal location.
        File destFile = new File(context.getFilesDir(), "PushAccount.json");
        boolean copyResult = FileUtils.copyFile(configFile.getPath(), destFile.getPath());
        if (copyResult) {
            config = ConfigSaveHelper.loadPushAccountModel(context);
        }
        return config;
    }

    /**
     * Rejects null, paths that do not exist, and paths that exist but are plain files.
     */
    private static boolean isPathValid(String path) {
        if (path == null) {
            return false;
        }

        File temp = new File(path);
        if (!temp.exists() || !temp.isDirectory()) {
            return false;
        }

        return true;
    }

}
