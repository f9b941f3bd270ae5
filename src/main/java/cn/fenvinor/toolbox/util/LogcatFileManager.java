/*
 * One shared instance runs a logcat or dmesg process, and the process writes its output straight
 * into a new timestamped file in the app's external "logs" folder. setLogStatus chooses the
 * command, which is read only when startLogcatManager runs. stopLogcatManager kills the process.
 * The getters report the outcome and file path of the last start. Start and stop are synchronized
 * on the instance.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the output of logcat (while it runs, until stopped) or of dmesg to a file.
 */
public class LogcatFileManager {
    private static final LogcatFileManager sInstance = new LogcatFileManager();

    private String mLogStatus = "logcat";
    private Process mProcess;
    private boolean mSaveLogStatus;
    private String mSaveLogPath;

    public static LogcatFileManager getInstance() {
        return sInstance;
    }

    /**
     * "logcat" or "dmesg".
     */
    public void setLogStatus(String status) {
        mLogStatus = status;
    }

    public synchronized void startLogcatManager(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "logs");
        dir.mkdirs();
        // Names come out as logcat_yyyyMMdd_HHmmss.log or dmesg_yyyyMMdd_HHmmss.log. Locale.US
        // keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, mLogStatus + "_" + time + ".log");
        mSaveLogPath = file.getAbsolutePath();
        String[] command = "dmesg".equals(mLogStatus)
                ? new String[]{"dmesg"} : new String[]{"logcat", "-v", "time"};
        try {
            // Stderr is merged into stdout and both go to the file, so the app never reads the
            // process streams itself.
            mProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(file).start();
            mSaveLogStatus = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the file is removed if it was made and the status turns false, but
            // mSaveLogPath still names it.
            file.delete();
            mSaveLogStatus = false;
        }
    }

    public synchronized void stopLogcatManager() {
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }

    public boolean getSaveLogStatus() {
        return mSaveLogStatus;
    }

    public String getSaveLogPath() {
        return mSaveLogPath;
    }
}
