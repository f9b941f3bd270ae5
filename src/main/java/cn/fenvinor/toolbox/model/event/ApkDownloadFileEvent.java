/*
 * Carries one APK download's outcome: success or error flags with a message, the version model,
 * the saved file path and progress.
 */
package cn.fenvinor.toolbox.model.event;

import cn.fenvinor.toolbox.model.ApkVersionInfoModel;

public class ApkDownloadFileEvent {
    public boolean success = false;
    public ApkVersionInfoModel model;
    public String appFilePath = "";
    public boolean error = false;
    public String errMsg = "";
    public float progress;
}
