package cn.fenvinor.toolbox.model;

import java.util.List;

/**
 * One app of the catalog's apps.json: its name, an introduction and the board models it is for.
 */
public class ApkInstallInfoModel {
    private String appName;
    private TextBean intro;
    private List<String> models;

    public String getAppName() {
        return appName;
    }

    public TextBean getIntro() {
        return intro;
    }

    public List<String> getModels() {
        return models;
    }

    /**
     * A text in Chinese and English.
     */
    public static class TextBean {
        public String zh;
        public String en;
    }
}
