/*
 * Shows the installed non-system apps (plus a few named exceptions), each marked by whether its
 * package name appears in a root-owned whitelist file, and lets the user add or remove entries, up
 * to three. onCreate runs initView and then initData, which loads the file into mWhiteList and
 * builds the adapter's models from it. Each click or clear-all changes mWhiteList first, then
 * writeWhiteList persists it through su commands. If the write fails, the in-memory list is rolled
 * back or reloaded so it matches the file again.
 */
package cn.fenvinor.toolbox.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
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

public class LowMemWhiteListActivity extends Activity implements AutoStartListAdapter.OnItemClickListener {

    private static final String TAG = "LowMemWhiteListActivity";

    /**
     * Whitelist file with one package name per line; it is changed only through su shell commands.
     */
    private static final String WHITE_LIST_FILE_PATH = "/hddata/lmkd_whitelist";

    private RecyclerView mRecyclerView;
    /**
     * In-memory copy of the file; every change is written out at once and undone if the write
     * fails.
     */
    private ArrayList<String> mWhiteList;

    private ClickRecorder mClickRecorder;
    private AutoStartListAdapter mAutoStartListAdapter;
    private TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);

        initView();
        // initView must run first, because initData attaches the adapter to mRecyclerView.
        initData();
    }

    private void initView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView = findViewById(R.id.recycler_view_list);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        findViewById(R.id.btn_clear_all).setOnClickListener(v -> onClearAllClick());
        mTitleTextView = findViewById(R.id.title_text_view);
        mTitleTextView.setText(R.string.lmkd_white_list_settings);
    }

    private void initData() {
        // Loaded before getAppList so isWhiteListApp checks against the file's contents.
        mWhiteList = getWhiteListApp();

        mClickRecorder = new ClickRecorder();
        List<AutoStartModel> appList = getAppList();

        mAutoStartListAdapter = new AutoStartListAdapter(this);
        mAutoStartListAdapter.setOnItemClickListener(this);
        mAutoStartListAdapter.setAutoStartList(appList);
        mRecyclerView.setAdapter(mAutoStartListAdapter);
    }

    /**
     * Builds one model per package that passes the filter; the model's autoStart flag carries
     * whitelist membership here.
     */
    private List<AutoStartModel> getAppList() {
        List<AutoStartModel> appList = new ArrayList<>();

        PackageManager pm = getPackageManager();
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            if (shouldIgnorePackage(packageInfo)) {
                continue;
            }

            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
            CharSequence label = packageInfo.applicationInfo.loadLabel(pm);
            boolean autoStart = isWhiteListApp(packageInfo.packageName);

            appList.add(new AutoStartModel(icon, label.toString(), packageInfo.packageName, autoStart));
        }

        return appList;
    }

    private boolean shouldIgnorePackage(PackageInfo packageInfo) {
        final String pkgName = packageInfo.packageName;

        // These packages are always listed, even when they are system apps or contain cn.fenvinor.
        if (pkgName.equals("com.google.android.gms")
                || pkgName.equals("com.android.chrome")
                || pkgName.equals("com.google.android.youtube")
                || pkgName.equals("cn.fenvinor.lcd.player")
                || pkgName.equals("com.android.vending")) {
            return false;
        }

        // This is a substring match, so every package containing it is hidden; the exceptions
        // above are checked first, so "cn.fenvinor.lcd.player" stays listed.
        if (pkgName.contains("cn.fenvinor")) {
            return true;
        }

        // Anything left is hidden if it is a system app and shown otherwise.
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    public void onItemClick(AutoStartModel autoStartModel) {
        // Repeated clicks that ClickRecorder reports as too fast are dropped.
        if (mClickRecorder.isTooFast(800)) {
            return;
        }

        final String pkgName = autoStartModel.getPkgName();
        // The model's flag, not mWhiteList, decides whether this click adds or removes.
        final boolean hasItem = autoStartModel.isAutoStart();

        if (hasItem) {
            mWhiteList.remove(pkgName);
        } else {
            // A size above 2 means three entries already exist, so a fourth add is refused;
            // removals are never limited.
            if (mWhiteList.size() > 2) {
                Toast.makeText(this, R.string.max_setting_count_limit_3, Toast.LENGTH_SHORT).show();
                return;
            }

            mWhiteList.add(pkgName);
        }

        // The list was changed before this call so that writeWhiteList writes the new content; the
        // model and view are updated only on success.
        if (writeWhiteList()) {
            autoStartModel.setAutoStart(!hasItem);
            mAutoStartListAdapter.notifyDataSetChanged();
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            // Undoes the in-memory change so the list matches the unchanged file.
            if (hasItem) {
                mWhiteList.add(pkgName);
            } else {
                mWhiteList.remove(pkgName);
            }

            Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void onClearAllClick() {
        // With an empty list, writeWhiteList deletes the file instead of writing it.
        mWhiteList.clear();
        if (writeWhiteList()) {
            // The whole app list is rebuilt, so every model's flag is read again from the
            // now-empty list.
            mAutoStartListAdapter.setAutoStartList(getAppList());
            mAutoStartListAdapter.notifyDataSetChanged();
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            // On failure, re-reading the file makes memory match disk again.
            mWhiteList = getWhiteListApp();
            Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isWhiteListApp(String packageName) {
        if (mWhiteList == null) {
            mWhiteList = getWhiteListApp();
        }

        return mWhiteList.contains(packageName);
    }

    private ArrayList<String> getWhiteListApp() {
        final ArrayList<String> list = new ArrayList<>();
        final File whiteListFile = new File(WHITE_LIST_FILE_PATH);
        // A missing file means an empty whitelist.
        if (!whiteListFile.exists()) {
            return list;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(whiteListFile));
            // Each line is taken as a package name exactly as written, including blank lines.
            String packageName = reader.readLine();
            while (packageName != null) {
                Log.d(TAG, "getWhiteListApp: packageName " + packageName);
                list.add(packageName);
                packageName = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    private boolean writeWhiteList() {
        final File whiteListFile = new File(WHITE_LIST_FILE_PATH);
        // An empty list is stored as no file at all; a file that is already absent counts as
        // success.
        if (mWhiteList == null || mWhiteList.size() == 0) {
            if (!whiteListFile.exists()) {
                return true;
            }

            // remove whitelist file
            CommandLine.ExecuteResult executeResult = CommandLine.executeSu("rm -f " + WHITE_LIST_FILE_PATH, "sync");
            Log.d(TAG, "deleteWhiteList: result " + executeResult);
            return executeResult.exitCode == 0;
        }

        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < mWhiteList.size(); i++) {
            strBuilder.append(mWhiteList.get(i));
            strBuilder.append("\n");
        }

        // The content is staged in the app's private files directory, then copied into place by
        // su, because the app writes the target only through root commands.
        final File target = new File(getFilesDir(), "lmkd_whitelist");
        if (!FileUtils.writeText(strBuilder.toString(), target)) {
            return false;
        }

        String cmd = "cp " + target.getAbsolutePath() + " " + WHITE_LIST_FILE_PATH;
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu(cmd, "sync");
        Log.d(TAG, "writeWhiteList: result " + executeResult);
        // If the app cannot read the copied file, its mode is set to 644; the return value still
        // depends only on the cp exit code.
        if (executeResult.exitCode == 0 && !whiteListFile.canRead()) {
            CmdUtils.chmod644(whiteListFile.getAbsolutePath());
        }
        return executeResult.exitCode == 0;
    }
}
