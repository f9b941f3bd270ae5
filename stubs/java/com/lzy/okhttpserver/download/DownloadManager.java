/*
 * Stand-in for com.lzy okhttpserver (see README): runs each task on a background thread with
 * okhttp3, writes the file into the target folder under the URL's last path segment and reports
 * progress, finish or error to the task's listener on the main thread.
 */
package com.lzy.okhttpserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttpserver.listener.DownloadListener;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keeps tasks in a concurrent map by key, so the download thread, the main-thread callbacks and
 * removeTask can use it together. Adding a key that is already there replaces its entry.
 */
public class DownloadManager {
    private static final DownloadManager sInstance = new DownloadManager();
    private final Map<String, DownloadInfo> mTasks = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mTargetFolder;

    public static DownloadManager getInstance() {
        return sInstance;
    }

    public void setTargetFolder(String folder) {
        mTargetFolder = folder;
    }

    public List<DownloadInfo> getAllTask() {
        return new ArrayList<>(mTasks.values());
    }

    /** Forgets the task; with deleteFile its file goes too. */
    public void removeTask(String taskKey, boolean deleteFile) {
        DownloadInfo info = mTasks.remove(taskKey);
        if (info != null && deleteFile) {
            new File(info.getTargetPath()).delete();
        }
    }

    public void addTask(String taskKey, BaseRequest request, DownloadListener listener) {
        String url = request.getUrl();
        String name = url.substring(url.lastIndexOf('/') + 1);
        DownloadInfo info = new DownloadInfo(taskKey, new File(mTargetFolder, name).getPath());
        mTasks.put(taskKey, info);
        info.setState(DownloadInfo.DOWNLOADING);
        new Thread(() -> download(info, request, listener), "download-" + name).start();
    }

    private void download(DownloadInfo info, BaseRequest request, DownloadListener listener) {
        File target = new File(info.getTargetPath());
        try (Response response = request.getCall().execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            target.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    mHandler.post(() -> listener.onProgress(info));
                }
            }
            info.setState(DownloadInfo.FINISH);
            mHandler.post(() -> listener.onFinish(info));
        } catch (Exception e) {
            info.setState(DownloadInfo.ERROR);
            // After a failure the partly written file is removed.
            target.delete();
            mHandler.post(() -> listener.onError(info, e.getMessage(), e));
        }
    }
}
