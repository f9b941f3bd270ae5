/*
 * Lists the published versions of one app and installs the chosen one. The app name arrives as the
 * "appName" extra; it builds the versions URL and names the downloaded file. A tap asks for
 * confirmation, then the downloader fetches the APK. The result comes back as an
 * ApkDownloadFileEvent on the main thread through EventBus, so the activity registers in onCreate
 * and unregisters in onDestroy. On success, the downloaded package's version is compared with the
 * installed one, and if it is not older, a root shell runs pm install on a worker thread.
 */
package cn.fenvinor.toolbox.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.constant.AppBuildConstant;
import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.ApkVersionInfoListAdapter;
import cn.fenvinor.toolbox.model.ApkVersionInfoModel;
import cn.fenvinor.toolbox.model.event.ApkDownloadFileEvent;
import cn.fenvinor.toolbox.tool.download.ApkInstallInfoDownloader;
import cn.fenvinor.toolbox.util.AndroidUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.FileUtils;
import cn.fenvinor.toolbox.util.NetworkUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用版本信息界面
 */

public class ApkVersionInfoActivity extends AppCompatActivity implements
    ApkVersionInfoListAdapter.OnItemClickListener {

  private static final String TAG = "ApkVersionInfoActivity";
  private RecyclerView mRvApkVersionInfo;
  private ApkVersionInfoListAdapter mApkVersionInfoListAdapter;
  private List<ApkVersionInfoModel> mAllApkVersionInfoModels;
  private TextView mTvVersionTips;
  private String mAppName;
  private ApkInstallInfoDownloader mDownloader;
  private LinearLayout mLlProgress;
  /**
   * Text inside the progress layout, reused to show the updating and then the installing stage.
   */
  private TextView mTvProgressMsg;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.check_update);
    setContentView(R.layout.activity_apk_version_info);
    // The isRegistered check keeps a second register call for the same subscriber from reaching
    // EventBus, which rejects duplicates.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    initView();
    initData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  private void initData() {
    // Read before loading, since loadApkVersionInfoList puts it into the URL path.
    mAppName = getIntent().getStringExtra("appName");
    mDownloader = new ApkInstallInfoDownloader();
    loadApkVersionInfoList();
  }

  private void loadApkVersionInfoList() {
    mLlProgress.setVisibility(View.VISIBLE);
    new Thread(() -> {
      // URL is the server base, then "/Apk/", the app name and the versions suffix; for app "Foo"
      // the path segment is /Apk/Foo followed by APK_VERSIONS.
      boolean result = mDownloader.downloadApkListJsonConfig("versions.json",
          AppBuildConstant.getApkServerUrl() + "/Apk/" + mAppName + AppBuildConstant.APK_VERSIONS);
      if (result) {
        // Same loader as the install list but with mode argument 1; the result is read through
        // getAllApkVersionInfoList rather than the install-info getter.
        mDownloader.loadAllApkInstallInfoList(this, 1);
      }
      runOnUiThread(() -> {
        mLlProgress.setVisibility(View.GONE);
        mAllApkVersionInfoModels = mDownloader.getAllApkVersionInfoList();
        mApkVersionInfoListAdapter.setApkVersionInfoList(mAllApkVersionInfoModels);
        // The adapter receives the app name along with the list.
        mApkVersionInfoListAdapter.setApkName(mAppName);
        mApkVersionInfoListAdapter.notifyDataSetChanged();
        //展示控件
        if (mApkVersionInfoListAdapter.getItemCount() > 0) {
          mRvApkVersionInfo.setVisibility(View.VISIBLE);
          mTvVersionTips.setVisibility(View.GONE);
        } else {
          // The network toast appears only when the download failed; a successful but empty list
          // just shows the tips text.
          if (!result) {
            Toast.makeText(this, getString(R.string.load_fail_check_network_msg),
                Toast.LENGTH_SHORT).show();
          }
          mRvApkVersionInfo.setVisibility(View.GONE);
          mTvVersionTips.setVisibility(View.VISIBLE);
        }
      });
    }).start();
  }

  private void initView() {
    mRvApkVersionInfo = findViewById(R.id.rv_apk_version_info);
    mTvVersionTips = findViewById(R.id.tv_version_tips);
    mLlProgress = findViewById(R.id.ll_progress);
    mTvProgressMsg = findViewById(R.id.tv_loading);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRvApkVersionInfo.setLayoutManager(layoutManager);
    mRvApkVersionInfo
        .addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    mApkVersionInfoListAdapter = new ApkVersionInfoListAdapter(this);
    mApkVersionInfoListAdapter.setOnItemClickListener(this);
    mRvApkVersionInfo.setAdapter(mApkVersionInfoListAdapter);
  }

  @Override
  public void onItemClick(ApkVersionInfoModel apkVersionInfoModel) {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.sure_install_app))
        .setNegativeButton(R.string.cancel, (dialog, which) -> {
        })
        .setPositiveButton(R.string.confirm, (dialog, which) -> {
          // Progress is shown before the download starts; it is hidden by the offline branch of
          // downloadApkFileModel, by handleMessage, or at the end of shellInstall.
          mLlProgress.setVisibility(View.VISIBLE);
          mTvProgressMsg.setText(getString(R.string.updating));
          downloadApkFileModel(apkVersionInfoModel);
        }).show();

  }

  private void downloadApkFileModel(ApkVersionInfoModel apkVersionInfoModel) {
    if (NetworkUtils.isNetWorkConnected(this)) {
      // Refreshes only the tapped row, found by indexOf in the list the adapter shows; the
      // download result arrives later through handleMessage.
      mApkVersionInfoListAdapter
          .notifyItemChanged(mAllApkVersionInfoModels.indexOf(apkVersionInfoModel));
      mDownloader.downloadApkFileWithModel(apkVersionInfoModel, mAppName);
    } else {
      mLlProgress.setVisibility(View.GONE);
      Toast.makeText(this, getString(R.string.load_fail_check_network_msg),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Runs on the main thread because it updates views. The success and error flags are tested
   * independently, not as if/else.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleMessage(ApkDownloadFileEvent event) {
    if (event == null) {
      return;
    }
    ApkVersionInfoModel apkVersionInfoModel = event.model;
    if (event.success) {
      Toast.makeText(ApkVersionInfoActivity.this, getString(R.string.download_success_install),
          Toast.LENGTH_SHORT).show();
      // appFilePath is relative to FileUtils.getApkListFilePath; both the archive lookup below and
      // shellInstall join it to that directory.
      final String appFilePath = event.appFilePath;
      mLlProgress.setVisibility(View.VISIBLE);
      mTvProgressMsg.setText(getString(R.string.installing));
      try {
        // The installed version of the app in the downloaded file; 0 when that app is not
        // installed or the file can't be read.
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(
            FileUtils.getApkListFilePath(this) + "/" + appFilePath, 0);
        int versionCode = archive == null || !AndroidUtils.isPackageInstall(this, archive.packageName)
            ? 0 : getPackageManager().getPackageInfo(archive.packageName, 0).versionCode;
        Log.d(TAG, "handleMessage: model.getVersionCode()->" + apkVersionInfoModel.getVersionCode()
            + " versionCode->" + versionCode);
        // Installs when the offered version code is equal to or above the installed one. For
        // example, offered 12 over installed 10 installs, while offered 9 over 10 shows the
        // version toast. An app that is not installed gives 0, so any version passes.
        if (apkVersionInfoModel.getVersionCode() >= versionCode) {
          //安装app, off the main thread since the root shell blocks
          new Thread(() -> shellInstall(appFilePath, apkVersionInfoModel)).start();
        } else {
          mLlProgress.setVisibility(View.GONE);
          Toast.makeText(ApkVersionInfoActivity.this,
              getString(R.string.update_fail_versioncode) + event.errMsg, Toast.LENGTH_SHORT)
              .show();
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    if (event.error) {
      mLlProgress.setVisibility(View.GONE);
      Toast.makeText(ApkVersionInfoActivity.this, getString(R.string.download_fail) + event.errMsg,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Runs on a worker thread, so every UI change goes through runOnUiThread. Renames the download
   * to appName_versionName.apk, so app Foo at version 1.2 becomes Foo_1.2.apk. It then installs
   * that file with pm install -r, which replaces an existing install.
   */
  private void shellInstall(String appFilePath, ApkVersionInfoModel apkVersionInfoModel) {
    String apkListFilePath = FileUtils.getApkListFilePath(this);
    String initialFile = apkListFilePath + "/" + appFilePath;
    String targetFile =
        apkListFilePath + "/" + mAppName + "_" + apkVersionInfoModel.getVersionName() + ".apk";
    // If the rename fails, no install is attempted and a rename-specific failure toast is shown.
    if (FileUtils.changeFileName(initialFile, targetFile)) {
      CommandLine.ExecuteResult executeResult;
      boolean installed = false;
      try {
        // 路径来自服务器数据，用单引号包裹以防止 shell 注入
        executeResult = CommandLine.executeSu(
            "pm install -r '" + targetFile.replace("'", "'\\''") + "'");
        Log.d(TAG, "shellInstall: executeResult-->" + executeResult.toString());
        // Only exit code 0 counts as installed; a thrown exception leaves installed false and so
        // shows the failure toast.
        installed = executeResult.exitCode == 0;
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (!installed) {
        runOnUiThread(() -> Toast.makeText(ApkVersionInfoActivity.this,
            getString(R.string.install_fail), Toast.LENGTH_SHORT).show());
      }
    } else {
      runOnUiThread(() -> Toast.makeText(ApkVersionInfoActivity.this,
          getString(R.string.install_fail_rename), Toast.LENGTH_SHORT).show());
    }
    // Reached on every path, so the progress layout is hidden once the attempt ends.
    runOnUiThread(() -> mLlProgress.setVisibility(View.GONE));
  }

}
