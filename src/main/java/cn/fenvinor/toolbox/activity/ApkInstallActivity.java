/*
 * Shows the installable apps that apply to the current device. onCreate wires a vertical
 * RecyclerView to an adapter that reports taps back to this activity, then starts a load on a
 * background thread. That thread downloads a JSON list and has the downloader parse it. Back on
 * the UI thread, the entries are filtered by the device type from DeviceProperties and handed to
 * the adapter. Tapping an entry opens ApkVersionInfoActivity with that entry's app name in the
 * "appName" extra.
 */
package cn.fenvinor.toolbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.constant.AppBuildConstant;
import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.ApkInstallInfoListAdapter;
import cn.fenvinor.toolbox.model.ApkInstallInfoModel;
import cn.fenvinor.toolbox.tool.download.ApkInstallInfoDownloader;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * 安装APK
 */
public class ApkInstallActivity extends AppCompatActivity implements
    ApkInstallInfoListAdapter.OnItemClickListener {

  private static final String TAG = "ApkInstallActivity";
  private RecyclerView mRvApkInfo;
  private ApkInstallInfoListAdapter mApkInstallInfoListAdapter;
  /**
   * Everything the downloader parsed, before device filtering; reassigned on each load.
   */
  private List<ApkInstallInfoModel> mAllApkInstallInfoList;
  private TextView mTvTips;
  private ApkInstallInfoDownloader mDownloader;
  private LinearLayout mLlProgress;
  /**
   * Subset of the parsed entries that match this device, and the list the adapter displays; it is
   * recreated at the start of each load so entries from an earlier load are not kept.
   */
  private List<ApkInstallInfoModel> mFilterApkInfoList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.apk_install);
    setContentView(R.layout.activity_apk_install);
    initView();
    // initView must run first: loadApkInfoList uses mLlProgress and the adapter, which stay null
    // until initView assigns them.
    initData();
  }


  private void initData() {
    mDownloader = new ApkInstallInfoDownloader();
    loadApkInfoList();
  }


  private void loadApkInfoList() {
    // The progress layout stays visible until the UI-thread callback hides it, whether or not the
    // download succeeded.
    mLlProgress.setVisibility(View.VISIBLE);
    mFilterApkInfoList = new ArrayList<>();
    // Download and parsing run on a plain thread so the main thread is not blocked; results return
    // through runOnUiThread.
    new Thread(() -> {
      boolean result = mDownloader.downloadApkListJsonConfig("apps.json",
          AppBuildConstant.getApkServerUrl() + AppBuildConstant.APK_LIST);
      // On a failed download parsing is skipped, but the UI step below still reads the
      // downloader's list and hides the progress layout.
      if (result) {
        mDownloader.loadAllApkInstallInfoList(this, 0);
      }
      runOnUiThread(() -> {
        mLlProgress.setVisibility(View.GONE);
        mAllApkInstallInfoList = mDownloader.getAllApkInstallInfoList();
        for (int i = 0; i < mAllApkInstallInfoList.size(); i++) {
          ApkInstallInfoModel apkInstallInfoModel = mAllApkInstallInfoList.get(i);
          // An entry is kept only if its models value contains the marker for this device type.
          // For example, on an M20 device an entry whose models include "M20" is shown and one
          // listing only "M10" is dropped. A device type with no case here keeps nothing, so the
          // tips view appears.
          switch (DeviceProperties.getDeviceType()) {
            case DeviceType.M10:
              if (apkInstallInfoModel.getModels().contains("M10")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.M20:
              if (apkInstallInfoModel.getModels().contains("M20")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.M30:
              if (apkInstallInfoModel.getModels().contains("M30")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.HD_40S:
              if (apkInstallInfoModel.getModels().contains("40S")) {
                Log.d(TAG, "loadApkInfoList: 40S-->" + apkInstallInfoModel.toString());
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.HD_972S:
              if (apkInstallInfoModel.getModels().contains("972S")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.HD_3288S:
              if (apkInstallInfoModel.getModels().contains("3288S")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
            case DeviceType.HD_3566S:
              if (apkInstallInfoModel.getModels().contains("3566S")) {
                mFilterApkInfoList.add(apkInstallInfoModel);
              }
              break;
          }
        }
        Log.d(TAG, "loadApkInfoList: mFilterApkInfoList--->" + mFilterApkInfoList);
        mApkInstallInfoListAdapter.setApkInstallInfoList(mFilterApkInfoList);
        mApkInstallInfoListAdapter.notifyDataSetChanged();
        //展示控件
        if (mApkInstallInfoListAdapter.getItemCount() > 0) {
          mRvApkInfo.setVisibility(View.VISIBLE);
          mTvTips.setVisibility(View.GONE);
        } else {
          if (!result) {
            Toast.makeText(this, getString(R.string.load_fail_check_network_msg),
                Toast.LENGTH_SHORT).show();
          }
          mRvApkInfo.setVisibility(View.GONE);
          mTvTips.setVisibility(View.VISIBLE);
        }

      });
    }).start();
  }

  /**
   * Runs once per activity: sets a vertical layout with divider lines and an adapter whose clicks
   * come back to onItemClick.
   */
  private void initView() {
    mRvApkInfo = findViewById(R.id.rv_apk_info);
    mTvTips = findViewById(R.id.tv_tips);
    mLlProgress = findViewById(R.id.ll_progress);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRvApkInfo.setLayoutManager(layoutManager);
    mRvApkInfo.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    mApkInstallInfoListAdapter = new ApkInstallInfoListAdapter(this);
    mApkInstallInfoListAdapter.setOnItemClickListener(this);
    mRvApkInfo.setAdapter(mApkInstallInfoListAdapter);
  }

  @Override
  public void onItemClick(ApkInstallInfoModel apkInstallInfoModel) {
    // Only the app name is passed; the version screen builds its own server path from it.
    Intent intent = new Intent(this, ApkVersionInfoActivity.class);
    intent.putExtra("appName", apkInstallInfoModel.getAppName());
    startActivity(intent);
  }


}
