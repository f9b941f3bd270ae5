/*
 * Reads two JSON configuration lists (apps.json and versions.json) from the app's APK list folder
 * into cached in-memory lists, fetches such files over HTTP, and downloads the APK build that
 * matches the current device type. A typical flow is: downloadApkListJsonConfig saves a config
 * file, then loadAllApkInstallInfoList parses it into one of the two lists, and the getters hand
 * out copies. downloadApkFileWithModel picks the file entry for this device and queues it on the
 * shared DownloadManager. When the download finishes, loadSourceFile finds the version model that
 * owns the file and posts a success ApkDownloadFileEvent; failures post error events with progress
 * -1. The two lists and mFilesBean are instance state reused across calls.
 */
package cn.fenvinor.toolbox.tool.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvinor.toolbox.constant.AppBuildConstant;
import cn.fenvinor.toolbox.MyApplication;
import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.ApkInstallInfoModel;
import cn.fenvinor.toolbox.model.ApkVersionInfoModel;
import cn.fenvinor.toolbox.model.event.ApkDownloadFileEvent;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.FileUtils;
import cn.fenvinor.toolbox.util.MD5Util;
import cn.fenvinor.toolbox.util.XDns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttpserver.download.DownloadInfo;
import com.lzy.okhttpserver.download.DownloadManager;
import com.lzy.okhttpserver.listener.DownloadListener;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ApkInstallInfoDownloader {

    private static final String TAG = "ApkInstallInfoDownloader";
    /**
     * Used as the OkHttpUtils request tag for APK downloads; it holds the same string as TAG.
     */
    private static final String APK_DOWNLOAD_TAG = "ApkInstallInfoDownloader";


    /**
     * Parsed content of apps.json; it stays null until the first load with configType 0, and the
     * getter returns an empty list while it is null.
     */
    private List<ApkInstallInfoModel> mApkInstallInfoModelList;
    /**
     * Parsed content of versions.json; loadSourceFile also fills it lazily when it is null or
     * empty.
     */
    private List<ApkVersionInfoModel> mApkVersionInfoModelList;

    //用于储存适配设备的apk文件
    private ApkVersionInfoModel.FilesBean mFilesBean;

    /**
     * 加载apk列表配置文件信息
     */
    public void loadAllApkInstallInfoList(Context context, int configType) {
        // Clearing and refilling run under a lock on the class object, so reloads from every
        // instance are serialized.
        synchronized (ApkInstallInfoDownloader.class) {
            // A configType of 0 reloads the apps list and 1 reloads the versions list; any other
            // value does nothing.
            if (configType == 0) {
                if (mApkInstallInfoModelList != null) {
                    // The existing list object is cleared before parsing, so if the file is
                    // missing or broken, the cache ends up empty and the old entries are not kept.
                    mApkInstallInfoModelList.clear();
                } else {
                    mApkInstallInfoModelList = new ArrayList<>();
                }
                mApkInstallInfoModelList.addAll(loadApkInstallInfoListModel(context));
            } else if (configType == 1) {
                if (mApkVersionInfoModelList != null) {
                    mApkVersionInfoModelList.clear();
                } else {
                    mApkVersionInfoModelList = new ArrayList<>();
                }
                mApkVersionInfoModelList.addAll(loadApkVersionInfoListModel(context));
            }
        }
    }

    /**
     * 获取所有应用apk模型的列表
     *
     * @return 应用apk模型的列表
     */
    public List<ApkInstallInfoModel> getAllApkInstallInfoList() {
        if (mApkInstallInfoModelList == null) {
            return new ArrayList<>();
        }
        // Returning a copy means callers cannot alter the cache, and a later reload does not
        // change lists already handed out.
        return new ArrayList<>(mApkInstallInfoModelList);
    }

    public List<ApkVersionInfoModel> getAllApkVersionInfoList() {
        if (mApkVersionInfoModelList == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mApkVersionInfoModelList);
    }

    /**
     * Exceptions are swallowed here, so callers always receive a list, possibly an empty one.
     */
    private List<ApkInstallInfoModel> loadApkInstallInfoListModel(Context context) {
        List<ApkInstallInfoModel> apkInstallInfoModelList = new ArrayList<ApkInstallInfoModel>();
        try {
            loadLocalResource(context, apkInstallInfoModelList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkInstallInfoModelList;
    }

    private List<ApkVersionInfoModel> loadApkVersionInfoListModel(Context context) {
        List<ApkVersionInfoModel> apkVersionInfoModelList = new ArrayList<ApkVersionInfoModel>();
        try {
            loadLocalVersionResource(context, apkVersionInfoModelList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkVersionInfoModelList;
    }

    private void loadLocalResource(Context context, List<ApkInstallInfoModel> apkInstallInfoModelList) {
        apkInstallInfoModelList.addAll(parseApkInstallInfoListJson(context));
    }

    private void loadLocalVersionResource(Context context, List<ApkVersionInfoModel> apkVersionInfoModelList) {
        apkVersionInfoModelList.addAll(parseApkVersionInfoListJson(context));
    }

    /**
     * 解析apk列表文件
     *
     * @param context -
     * @return apk列表文件中的信息
     */
    private List<ApkInstallInfoModel> parseApkInstallInfoListJson(Context context) {
        String apkListFilePath = FileUtils.getApkListFilePath(context);
        if (TextUtils.isEmpty(apkListFilePath)) {
            return new ArrayList<>();
        }
        try {
            // Only a file named exactly apps.json in the APK list folder is read, so
            // downloadApkListJsonConfig must be given that name as downFileName.
            File file = new File(apkListFilePath, "apps.json");
            if (!file.exists()) {
                return new ArrayList<>();
            }
            try (FileReader fileReader = new FileReader(file)) {
                Gson gson = new Gson();
                // Any read or JSON error falls through to the catch and produces an empty list.
                return gson.fromJson(fileReader, new TypeToken<List<ApkInstallInfoModel>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    private List<ApkVersionInfoModel> parseApkVersionInfoListJson(Context context) {
        String apkListFilePath = FileUtils.getApkListFilePath(context);
        if (TextUtils.isEmpty(apkListFilePath)) {
            return new ArrayList<>();
        }
        try {
            // Same lookup as for apps.json, but for versions.json, which lists each app version
            // with its per-device files.
            File file = new File(apkListFilePath, "versions.json");
            if (!file.exists()) {
                return new ArrayList<>();
            }
            try (FileReader fileReader = new FileReader(file)) {
                Gson gson = new Gson();
                return gson.fromJson(fileReader, new TypeToken<List<ApkVersionInfoModel>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 下载apk列表配置文件
     *
     * @param downFileName 保存的文件名
     * @param urlPath      下载地址
     */
    public boolean downloadApkListJsonConfig(String downFileName, String urlPath) {
        String dataStr = "";
        try {
            // The file is written under the same folder the parse methods read from.
            String apkListFilePath = FileUtils.getApkListFilePath(MyApplication.getApp());
            File file = new File(apkListFilePath, downFileName);
            final Request request = new Request.Builder()
                    .url(urlPath)
                    .build();
            // A new client is built on every call, with 10-second connect, write and read timeouts
            // and the XDns resolver.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .dns(new XDns(10L))
                    .build();
            // execute() blocks the calling thread until a response arrives or a timeout expires,
            // so this must run off Android's main thread.
            Response response = client.newCall(request).execute();

            // The whole body is read into memory before the status check. The method returns false
            // on a non-2xx status, an empty body or any exception, and leaves the previous file
            // untouched.
            dataStr = response.body().string();
            // An error page is not a config, so the local file is kept.
            if (response.isSuccessful() && dataStr.length() > 0) {
                FileUtils.writeData(dataStr, file.getAbsolutePath());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 下载应用固件文件
     *
     * @param model -
     */
    public void downloadApkFileWithModel(ApkVersionInfoModel model, String appName) {

        // Selects the first file entry whose getModels() contains the model string for the current
        // device type.
        boolean findModel = false;
        if (model == null) {
            return;
        }
        List<ApkVersionInfoModel.FilesBean> tempFilesList = model.getFiles();
        for (int i = 0; i < tempFilesList.size(); i++) {
            ApkVersionInfoModel.FilesBean filesBean = tempFilesList.get(i);
            // Each inner break only leaves the switch, so the findModel check below is what ends
            // the for loop. For example, on an M20 device with files [models "M30", models "M20"],
            // i=0 does not match, i=1 sets mFilesBean, and the loop stops.
            switch (DeviceProperties.getDeviceType()) {
                case DeviceType.HD_3566S:
                    if (filesBean.getModels().contains("3566S")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                case DeviceType.HD_3288S:
                    if (filesBean.getModels().contains("3288S")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                case DeviceType.HD_972S:
                    if (filesBean.getModels().contains("972S")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                case DeviceType.HD_40S:
                    if (filesBean.getModels().contains("40S")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        Log.d(TAG, "loadApkInfoList: filesBean.getModels()-->" + filesBean.getModels());

                        break;
                    }
                    break;
                case DeviceType.M30:
                    if (filesBean.getModels().contains("M30")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                case DeviceType.M20:
                    if (filesBean.getModels().contains("M20")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                case DeviceType.M10:
                    if (filesBean.getModels().contains("M10")) {
                        findModel = true;
                        mFilesBean = filesBean;
                        break;
                    }
                    break;
                // Unlisted device types never match, so they always end in the error event below.
                default:
                    break;
            }
            if (findModel) {
                break;
            }
        }

        // When nothing matches, an error event with the no_found_model message is posted;
        // mFilesBean keeps whatever an earlier call stored, but it is not used.
        if (!findModel) {
            setDownloadErrorEvent(model);
            return;
        }

        // An entry with an empty path returns without posting any event, so listeners get no
        // reply.
        String path = mFilesBean.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final String filePath = path;

        final String localDir = FileUtils.getApkListFilePath(MyApplication.getApp());
        if (TextUtils.isEmpty(localDir)) {
            return;
        }

        // DownloadManager is a process-wide instance, so setting the target folder affects every
        // task it runs.
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.setTargetFolder(localDir);
        // The file's relative path from versions.json is appended under /Apk/<appName>/ on the
        // build-configured server.
        String url = AppBuildConstant.getApkServerUrl() + "/Apk/" + appName + "/" + filePath;
        BaseRequest request = OkHttpUtils.get(url).tag(APK_DOWNLOAD_TAG);
        // The task key is the MD5 of the full URL, so the same file always maps to the same key;
        // removing it first means each call replaces any earlier task for that URL.
        String tag = MD5Util.calculateMD5(url.getBytes());
        downloadManager.removeTask(tag, true);

        List<DownloadInfo> taskList = downloadManager.getAllTask();
        // Tasks left in the ERROR state from any download are purged before the new one is added.
        for (int i = 0; i < taskList.size(); i++) {
            DownloadInfo downloadInfo = taskList.get(i);
            if (downloadInfo.getState() == DownloadInfo.ERROR) {
                downloadManager.removeTask(downloadInfo.getTaskKey(), true);
            }
        }
        // onProgress is empty, so subscribers see only the final success or error events, with no
        // intermediate progress.
        downloadManager.addTask(tag, request, new DownloadListener() {
            @Override
            public void onProgress(DownloadInfo downloadInfo) {

            }

            @Override
            public void onFinish(DownloadInfo downloadInfo) {
                Log.d(TAG, "onFinish: ");
                // The config-relative filePath is passed instead of the local file, because
                // loadSourceFile matches against paths in versions.json.
                loadSourceFile(MyApplication.getApp(), filePath);
            }

            @Override
            public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
                Log.d(TAG, "onError: ");
                // This has the same shape as setDownloadErrorEvent, but carries the download
                // library's error message instead of the no_found_model string.
                ApkDownloadFileEvent event = new ApkDownloadFileEvent();
                event.progress = -1f;
                event.success = false;
                event.appFilePath = "";
                event.error = true;
                event.errMsg = errorMsg;
                event.model = model;
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Error events always carry progress -1, success false, error true and an empty appFilePath,
     * with the model attached so subscribers can tell which app failed.
     */
    private void setDownloadErrorEvent(ApkVersionInfoModel model) {
        Log.d(TAG, "setDownloadErrorEvent: ");
        ApkDownloadFileEvent event = new ApkDownloadFileEvent();
        event.progress = -1f;
        event.success = false;
        event.appFilePath = "";
        event.error = true;
        event.errMsg = MyApplication.getApp().getResources().getString(R.string.no_found_model);
        event.model = model;
        EventBus.getDefault().post(event);
    }

    /**
     * 加载下载完成的文件
     *
     * @param context  -
     * @param filePath 文件路径
     */
    private void loadSourceFile(Context context, final String filePath) {
        // If the folder is missing, the method returns without posting anything, so a finished
        // download would produce no success event.
        String apkListFilePath = FileUtils.getApkListFilePath(context);
        if (TextUtils.isEmpty(apkListFilePath)) {
            //应用列表文件夹为空
            return;
        }

        File file = new File(apkListFilePath);
        if (!file.isDirectory()) {
            //文件夹不存在
            return;
        }

        // The versions list is loaded on demand if loadAllApkInstallInfoList(…, 1) has not filled
        // it yet.
        if (mApkVersionInfoModelList == null || mApkVersionInfoModelList.size() <= 0) {
            mApkVersionInfoModelList = loadApkVersionInfoListModel(context);
        }
        // The scan runs on a new thread. The break only exits the inner loop, so each version
        // model that has a file with an equal path posts its own success event.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < mApkVersionInfoModelList.size(); i++) {
                    ApkVersionInfoModel apkVersionInfoModel = mApkVersionInfoModelList.get(i);
                    if (apkVersionInfoModel.getFiles() != null) {
                        for (int j = 0; j < apkVersionInfoModel.getFiles().size(); j++) {
                            if (filePath.equals(apkVersionInfoModel.getFiles().get(j).getPath())) {
                                ApkDownloadFileEvent event = new ApkDownloadFileEvent();
                                event.success = true;
                                event.error = false;
                                event.progress = 100f;
                                // appFilePath is the relative path from the config, the same
                                // string used to build the download URL, not an absolute local
                                // path.
                                event.appFilePath = filePath;
                                event.model = apkVersionInfoModel;
                                EventBus.getDefault().post(event);
                                break;
                            }
                        }
                    }
                }
            }
        };
        thread.start();
    }
}
