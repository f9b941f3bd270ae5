/*
 * Shows installed non-system apps, leaving out a fixed set of packages, and marks each one that
 * appears in a whitelist file. The file holds one package name per line. The file is read into
 * mWhiteList once at start. Each tap or clear-all edits that list first and then rewrites the file
 * through a root copy, or deletes the file when the list is empty. On failure the in-memory change
 * is undone. Success shows a dialog asking for a reboot.
 */
package cn.fenvinor.toolbox.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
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

public class WhiteListActivity extends Activity implements AutoStartListAdapter.OnItemClickListener {
    private static final String TAG = "WhiteListActivity";
    /**
     * Whitelist file, one package name per line; it is read directly but written only through su
     * commands.
     */
    private static final String WHITE_LIST_FILE_PATH = "/hddata/whiteListToolBox.conf";

    private RecyclerView mRecyclerView;
    private AutoStartListAdapter mAutoStartListAdapter;
    private ClickRecorder mClickRecorder;
    /**
     * In-memory copy of the file's lines; writeWhiteList always writes this list, so it must be
     * edited before each write.
     */
    private ArrayList<String> mWhiteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);

        initView();
        initData();
    }

    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView = findViewById(R.id.recycler_view_list);
        mRecyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.btn_clear_all).setOnClickListener(view -> onClearAllClick());
    }

    private void initData() {
        // The whitelist must be loaded before getAppList, because each app's checkbox state comes
        // from isWhiteListApp.
        mWhiteList = getWhiteListApp();
        mClickRecorder = new ClickRecorder();
        List<AutoStartModel> list = getAppList();
        mAutoStartListAdapter = new AutoStartListAdapter(this);
        mAutoStartListAdapter.setOnItemClickListener(this);
        mAutoStartListAdapter.setAutoStartList(list);
        mRecyclerView.setAdapter(mAutoStartListAdapter);
    }

    private List<AutoStartModel> getAppList() {
        List<AutoStartModel> list = new ArrayList<>();
        PackageManager pm = getPackageManager();
        // Flag 0 asks for basic package info only; the icon and label are loaded from each
        // applicationInfo below.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packageInfos) {
            if (shouldIgnorePackage(packageInfo)) {
                continue;
            }
            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
            String name = packageInfo.applicationInfo.loadLabel(pm).toString();
            boolean isAutoStart = isWhiteListApp(packageInfo.packageName);
            AutoStartModel model = new AutoStartModel(icon, name, packageInfo.packageName, isAutoStart);
            list.add(model);
        }
        return list;
    }

    /* skip own apps and system apps
     * */
    private boolean shouldIgnorePackage(PackageInfo packageInfo) {
        String pkg = packageInfo.packageName;
        // Any package with the system flag is skipped, as are the listed packages.
        if (pkg.equals("cn.fenvinor.lcd.services")
                || pkg.equals("cn.fenvinor.toolbox")
                || pkg.equals("cn.fenvinor.testapp")
                || pkg.equals("cn.fenvinor.burnintest")
                || pkg.equals("cn.fenvinor.service.telephony")
                || pkg.equals("cn.fenvinor.lcd.player")
                || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AutoStartModel autoStartModel) {
        // Taps that ClickRecorder reports as too fast for 800 are dropped before any change or
        // file write.
        if (mClickRecorder.isTooFast(800)) {
            return;
        }

        String name = autoStartModel.getPkgName();
        boolean isAutoStart = autoStartModel.isAutoStart();
        // The model's current state decides the direction: a checked app is removed from the list,
        // an unchecked one is added.
        if (isAutoStart) {
            mWhiteList.remove(name);
        } else {
            mWhiteList.add(name);
        }

        if (writeWhiteList()) {
            // The row's flag is flipped only after the write succeeds, so the screen matches the
            // file.
            autoStartModel.setAutoStart(!isAutoStart);
            mAutoStartListAdapter.notifyDataSetChanged();
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            // On failure the list edit is reversed, so mWhiteList again matches the file.
            if (isAutoStart) {
                mWhiteList.add(name);
            } else {
                mWhiteList.remove(name);
            }
            Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isWhiteListApp(String packageName) {
        // Falls back to reading the file if the list was not loaded yet.
        if (mWhiteList == null) {
            mWhiteList = getWhiteListApp();
        }
        return mWhiteList.contains(packageName);
    }

    private ArrayList<String> getWhiteListApp() {
        ArrayList<String> list = new ArrayList<>();
        File file = new File(WHITE_LIST_FILE_PATH);
        // A missing file means an empty whitelist.
        if (!file.exists()) {
            return list;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String packageName = reader.readLine();
            // Every line becomes one entry, read until end of file.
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
        CommandLine.ExecuteResult result;
        File file = new File(WHITE_LIST_FILE_PATH);

        // An empty list is stored by deleting the file with su. When no file exists there is
        // nothing to do, and the call counts as a success.
        if (mWhiteList == null || mWhiteList.size() == 0) {
            if (file.exists()) {
                result = CommandLine.executeSu("rm -f " + WHITE_LIST_FILE_PATH, "sync");
                Log.d(TAG, "deleteWhiteList: result " + result);
                return result.exitCode == 0;
            }
            return true;
        }

        StringBuilder sb = new StringBuilder();
        // Each name is followed by a newline; for example, two names a and b become "a\nb\n".
        for (int i = 0; i < mWhiteList.size(); i++) {
            sb.append(mWhiteList.get(i));
            sb.append("\n");
        }

        // write to app-private storage first, then copy with root into place
        File tempFile = new File(getFilesDir(), "whiteListToolBox.conf");
        if (!FileUtils.writeText(sb.toString(), tempFile)) {
            return false;
        }

        String commandString = "cp " + tempFile.getAbsolutePath() + " " + WHITE_LIST_FILE_PATH;
        result = CommandLine.executeSu(commandString, "sync");
        Log.d(TAG, "writeWhiteList: result " + result);
        // If the root copy leaves the file unreadable to this app, it is made readable (not
        // writable) so getWhiteListApp can read it next time. The result of chmod does not affect
        // the return value.
        if (result.exitCode == 0 && !file.canRead()) {
            CmdUtils.chmod644(file.getAbsolutePath());
        }
        // Success depends only on the exit code of the su copy.
        return result.exitCode == 0;
    }

    private void onClearAllClick() {
        // Clearing the list makes writeWhiteList delete the file.
        mWhiteList.clear();
        if (writeWhiteList()) {
            // The app list is rebuilt rather than edited row by row, so every row now shows as not
            // whitelisted.
            mAutoStartListAdapter.setAutoStartList(getAppList());
            mAutoStartListAdapter.notifyDataSetChanged();
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            // On failure the list is reloaded from the file, which restores whatever is still
            // stored there.
            mWhiteList = getWhiteListApp();
            Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
