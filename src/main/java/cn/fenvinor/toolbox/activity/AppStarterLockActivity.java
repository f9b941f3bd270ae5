/*
 * Lets the user choose which installed apps go on an app-start list, stored as one package name
 * per line in a config file under /data that is written through su. initData reads that file into
 * mPackageList before building the app rows, so each row's state shows whether the package is
 * listed. A tap toggles the package in memory and rewrites the whole file: a temp file in app
 * storage is copied into place by a root shell. On success the row is updated and a reboot dialog
 * is shown; on failure the in-memory change is undone.
 */
package cn.fenvinor.toolbox.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.AutoStartListAdapter;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.model.AutoStartModel;
import cn.fenvinor.toolbox.util.ClickRecorder;
import cn.fenvinor.toolbox.util.CmdUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * App自启锁
 */
public class AppStarterLockActivity extends Activity implements AutoStartListAdapter.OnItemClickListener {

  private static final String TAG = "AppStarterLockActivity";
  /**
   * One package name per line; a missing file is read as an empty list.
   */
  private static final String APP_STARTER_LOCK_LIST_FILE_PATH = "/data/fenvinor/appStartToolBox.conf";

  private AutoStartListAdapter mAdapter;
  /**
   * onItemClick returns early whenever isTooFast(800) reports true.
   */
  private ClickRecorder mClickRecorder;
  private ArrayList<String> mPackageList;
  private RecyclerView mRecyclerView;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_starter_lock);

    initView();
    initData();
  }

  private void initView(){
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView = findViewById(R.id.recycler_view_list);
    mRecyclerView.setLayoutManager(layoutManager);
  }

  private void initData(){
    // Must be loaded before getAppList, which checks each package against it through
    // isWhiteListApp.
    mPackageList = getPackageListApp();
    mClickRecorder = new ClickRecorder();
    List<AutoStartModel> data = getAppList();
    mAdapter = new AutoStartListAdapter(this);
    mAdapter.setOnItemClickListener(this);
    mAdapter.setAutoStartList(data);
    mRecyclerView.setAdapter(mAdapter);
  }
  // 获取系统安装的app list
  private List<AutoStartModel> getAppList(){
    List<AutoStartModel> apps = new ArrayList<>();
    PackageManager pManager = getPackageManager();
    List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
    for (int i = 0; i < packageInfos.size(); i++) {
      PackageInfo packageInfo = packageInfos.get(i);
      if(shouldIgnorePackage(packageInfo)){
        continue;
      }

      Drawable icon = packageInfo.applicationInfo.loadIcon(pManager);
      String name = packageInfo.applicationInfo.loadLabel(pManager).toString(); // 应用程序名
      boolean isAutoStart = isWhiteListApp(packageInfo.packageName);

      AutoStartModel model = new AutoStartModel(icon, name,
          packageInfo.packageName,isAutoStart);

      apps.add(model);

    }

    return apps;
  }
  /**
   * Returns true to hide a package. Three named packages are always hidden. A fixed set of stock
   * apps is always shown even if system-flagged. Any remaining package is shown if it lacks
   * FLAG_SYSTEM and hidden if it has it. The two name lists must be checked before the flag test
   * for this to hold.
   */
  private boolean shouldIgnorePackage(PackageInfo packageInfo){
      if(packageInfo.packageName.equals("cn.fenvinor.lcd.services")||
          packageInfo.packageName.equals(
          "cn.fenvinor.service.telephony") ||
          packageInfo.packageName.equals("cn.fenvinor.lcd.player")){
          return true;
      }
      if(packageInfo.packageName.equals("com.android.rockchip.camera2")
              || packageInfo.packageName.equals("com.android.chrome")
              || packageInfo.packageName.equals("com.android.rk")
              || packageInfo.packageName.equals("com.android.music")
              || packageInfo.packageName.equals("com.android.camera2")
              || packageInfo.packageName.equals("com.android.documentsui")
              || packageInfo.packageName.equals("com.android.gallery3d")
              || packageInfo.packageName.equals("com.android.contacts")
              || packageInfo.packageName.equals("android.rk.RockVideoPlayer")
              || packageInfo.packageName.equals("com.android.deskclock")
              || packageInfo.packageName.equals("com.android.settings")
              || packageInfo.packageName.equals("com.android.calendar")
              || packageInfo.packageName.equals("com.android.soundrecorder")
              || packageInfo.packageName.equals("com.android.calculator2")
      ){
          return false;
      }
      if ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0){
          return false;
      }
      return true;
  }

  @Override
  public void onItemClick(AutoStartModel data) {
    if(mClickRecorder.isTooFast(800)){
      return;
    }
    boolean currIsAutoStart = data.isAutoStart();
    String pkgName = data.getPkgName();
    boolean result;
    // The toggle goes into mPackageList before writing, because writePackageListFile serialises
    // that list as it stands.
    if(currIsAutoStart){
      mPackageList.remove(pkgName);
      result = writePackageListFile();
    }else{
      mPackageList.add(pkgName);
      result = writePackageListFile();
    }
    // The row state changes only after the write succeeds.
    if(result){
      data.setAutoStart(!currIsAutoStart);
      mAdapter.notifyDataSetChanged();
      AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
    }else {
      // Reverts the in-memory change; a failed removal re-adds the package at the end of the list,
      // not at its old position.
      if(currIsAutoStart){
        mPackageList.add(pkgName);
      }else{
        mPackageList.remove(pkgName);
      }
      Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean isWhiteListApp(String packageName){
    if(mPackageList == null){
      mPackageList = getPackageListApp();
    }
    return mPackageList.contains(packageName);
  }

  /**
   * Returns an empty list when the file is missing. If a read fails partway, the lines read so far
   * are returned.
   */
  private ArrayList<String> getPackageListApp(){
    ArrayList<String> packageList = new ArrayList<>();
    File file = new File(APP_STARTER_LOCK_LIST_FILE_PATH);
    if(!file.exists()){
      return packageList;
    }
    try {
      if(!file.canRead()){
        // The file may be unreadable by this app, so chmod644 through CmdUtils is tried before
        // opening it.
        CmdUtils.chmod644(file.getAbsolutePath());
      }
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String packageName = reader.readLine();
      while (packageName != null) {
        Log.d(TAG, "getPackageListApp: packageName "+packageName);
        packageList.add(packageName);
        packageName = reader.readLine();
      }
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return packageList;
  }

  private boolean writePackageListFile(){
    File file = new File(APP_STARTER_LOCK_LIST_FILE_PATH);
    // An empty list deletes the file through su instead of writing an empty one; if there is no
    // file to delete, that counts as success.
    if(mPackageList == null || mPackageList.size() == 0){
      if(file.exists()){
        CommandLine.ExecuteResult result = CommandLine.executeSu("rm -f "+ APP_STARTER_LOCK_LIST_FILE_PATH, "sync");
        Log.d(TAG, "deletePackageList: result "+result);
        return result.exitCode == 0;
      }
      return true;
    }
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < mPackageList.size(); i++) {
      builder.append(mPackageList.get(i)).append("\n");
    }
    // Written first to the app's own files directory, which needs no root, then copied to the
    // target path with su.
    File tmpFile = new File(getFilesDir(),"appStartToolBox.conf");
    boolean result = FileUtils.writeText(builder.toString(),tmpFile);
    if(!result){
      return false;
    }
    // 拷贝生成的文件到目标目录
    File targetDir = FileUtils.makeSureDirExists("/data/fenvinor/");
    if(targetDir == null){
      Log.d(TAG, "/data/fenvinor/. not exist");
      return false;
    }

    CommandLine.ExecuteResult cmdResult = CommandLine.executeSu(
        "cp " + tmpFile.getAbsolutePath()
            + " "+APP_STARTER_LOCK_LIST_FILE_PATH, "sync");
    Log.d(TAG, "writePackageList: result "+cmdResult);
    // Permissions are changed only when the copied file is unreadable, so getPackageListApp can
    // read it on the next launch.
    if(cmdResult.exitCode == 0 && !file.canRead()){
      CmdUtils.chmod644(file.getAbsolutePath());
    }

    return cmdResult.exitCode == 0;
  }

}
