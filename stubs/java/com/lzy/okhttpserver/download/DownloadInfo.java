/*
 * Stand-in for com.lzy okhttpserver (see README): one download task's key, file and state.
 */
package com.lzy.okhttpserver.download;

/**
 * Holds a task key, a target path and a volatile state that the download thread sets.
 */
public class DownloadInfo {
    public static final int NONE = 0;
    public static final int DOWNLOADING = 2;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    private final String mTaskKey;
    private final String mTargetPath;
    private volatile int mState = NONE;

    DownloadInfo(String taskKey, String targetPath) {
        mTaskKey = taskKey;
        mTargetPath = targetPath;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public String getTargetPath() {
        return mTargetPath;
    }

    public int getState() {
        return mState;
    }

    void setState(int state) {
        mState = state;
    }
}
