package cn.fenvinor.toolbox.util;

import android.util.Log;

/**
 * The app's log of what it did to the board, under one tag.
 */
public class LogHelper {
    private static final String TAG = "ToolBox";

    public static void print(String msg) {
        Log.i(TAG, msg);
    }
}
