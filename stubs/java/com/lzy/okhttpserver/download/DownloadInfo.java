/*
 * Stand-in for com.lzy okhttpserver (see README): one download task's key, file and state.
 */
package com.lzy.okhttpserver.download;

public class DownloadInfo {
    public static final int NONE = 0;
    public static final int DOWNLOADING = 2;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    private final String mTaskKey;
    private final String mUrl;
    private final String mTargetPath;
    private volatile int mState = NONE;
    private volatile long mDownloadLength;
    private volatile long mTotalLength;

    DownloadInfo(String taskKey, String url, String targetPath) {
        mTaskKey = taskKey;
        mUrl = url;
        mTargetPath = targetPath;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public String getUrl() {
        return mUrl;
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

    public long getDownloadLength() {
        return mDownloadLength;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    void setProgress(long downloaded, long total) {
        mDownloadLength = downloaded;
        mTotalLength = total;
    }
}
