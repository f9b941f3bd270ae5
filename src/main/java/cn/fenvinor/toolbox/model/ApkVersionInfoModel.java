package cn.fenvinor.toolbox.model;

import java.util.List;

/**
 * One version of an app in the catalog's versions.json, with a file per group of board models.
 */
public class ApkVersionInfoModel {
    private String versionName;
    private int versionCode;
    private ApkInstallInfoModel.TextBean desc;
    private List<FilesBean> files;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public ApkInstallInfoModel.TextBean getDesc() {
        return desc;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    /**
     * An APK file's path under the app's folder on the server, and the board models it is for.
     */
    public static class FilesBean {
        private String path;
        private List<String> models;

        public String getPath() {
            return path;
        }

        public List<String> getModels() {
            return models;
        }
    }
}
