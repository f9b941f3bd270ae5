package cn.fenvinor.toolbox.model.aidl;

/**
 * The JSON of IToolBoxService's "installAndStart": the APK to install and the activity to start.
 */
public class InstallAndStartModel {
    private String apkPath;
    private String packageName;
    private String activityName;

    public String getApkPath() {
        return apkPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
