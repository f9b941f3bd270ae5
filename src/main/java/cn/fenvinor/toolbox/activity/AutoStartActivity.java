/*
 * Lists the device's installed apps with a per-app launch-at-boot toggle, and edits a saved boot
 * delay. getAutoStartList builds one AutoStartModel per visible package. Each model's on/off state
 * comes from the "list" string set in the "AutoStartList" preferences, except for one special
 * player package, whose state PlatformTool holds. A row tap flips that state and then rebinds only
 * the row found through mPkgNames, so mPkgNames must stay in list order. The delay switch and time
 * field are filled from ConfigSaveHelper in initData and written back when the save button is
 * pressed.
 */
package cn.fenvinor.toolbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.AutoStartListAdapter;
import cn.fenvinor.toolbox.model.AutoStartModel;
import cn.fenvinor.toolbox.model.DelayStartModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.PlatformTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoStartActivity extends Activity implements AutoStartListAdapter.OnItemClickListener {
    private static final String TAG = "AutoStartActivity";
    private RecyclerView mRecyclerView;
    private AutoStartListAdapter mAutoStartListAdapter;
    /**
     * Package names in the same order as the adapter's rows; stays null until a non-empty list has
     * been built once.
     */
    private List<String> mPkgNames;

    private Switch mSwtDelay;
    private EditText mEdtDelayTime;
    private Button mBtnSave;

    /**
     * Null when nothing has been saved yet; the first save creates it, and later saves change this
     * same object before writing it back.
     */
    private DelayStartModel mDelayStartModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan instead of resize keeps the list's size when the keyboard opens for the delay field,
        // and the keyboard starts hidden so the field doesn't raise it on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                                     WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_auto_start);

        // initData and initListener both use the views found in initView, so this order must hold.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.btn_clear_all).setOnClickListener(v -> onClearAllClick());

        mSwtDelay = findViewById(R.id.delay_switch);
        mEdtDelayTime = findViewById(R.id.edt_delay_time);
        mBtnSave = findViewById(R.id.btn_save);
    }

    private void initData() {
        List<AutoStartModel> autoStartList = getAutoStartList();
        mAutoStartListAdapter = new AutoStartListAdapter(this);
        mAutoStartListAdapter.setOnItemClickListener(this);
        mAutoStartListAdapter.setAutoStartList(autoStartList);
        mRecyclerView.setAdapter(mAutoStartListAdapter);

        mDelayStartModel = ConfigSaveHelper.loadDelayStartModel(this);
        // With no saved model, the switch and field keep their layout defaults.
        if (mDelayStartModel != null) {
            mSwtDelay.setChecked(mDelayStartModel.isDelayStart());
            mEdtDelayTime.setText(String.valueOf(mDelayStartModel.getDelayStartTime()));
            // The time field is editable only while the delay switch is on; the listener below
            // keeps this in step later.
            mEdtDelayTime.setEnabled(mDelayStartModel.isDelayStart());
        }
    }

    private void initListener() {
        mSwtDelay.setOnCheckedChangeListener((compoundButton, isOpen) -> {
            mEdtDelayTime.setEnabled(isOpen);
        });
        mBtnSave.setOnClickListener(v -> {
            // An empty or non-numeric field saves a delay of 0 seconds.
            int time = 0;
            try {
                time = Integer.parseInt(mEdtDelayTime.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The switch state and the typed time are saved together, so a time typed while the
            // switch is off is still kept.
            boolean isDelayStart = mSwtDelay.isChecked();

            if (mDelayStartModel == null) {
                mDelayStartModel = new DelayStartModel(isDelayStart, time);
            } else {
                mDelayStartModel.setDelayStart(isDelayStart);
                mDelayStartModel.setDelayStartTime(time);
            }
            ConfigSaveHelper.saveDelayStartModel(this, mDelayStartModel);

            Toast.makeText(AutoStartActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        });
    }

    private void onClearAllClick() {
        // Clearing the whole file drops the "list" set, so every app except the special player
        // reloads as off; the player's state lives in PlatformTool and is untouched.
        getAutoStartListSp().edit().clear().apply();

        // The list is rebuilt from the package manager rather than flipping flags in place, which
        // also refreshes mPkgNames.
        List<AutoStartModel> autoStartList = getAutoStartList();
        mAutoStartListAdapter.setAutoStartList(autoStartList);
        mAutoStartListAdapter.notifyDataSetChanged();
    }

    /**
     * 获取当前设备的所有应用信息
     */
    private List<AutoStartModel> getAutoStartList() {
        List<AutoStartModel> list = new ArrayList<>();

        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packageInfoList) {
            // 过滤掉系统应用和特定包名的应用
            if (shouldIgnorePackage(packageInfo)) {
                continue;
            }
            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();

            boolean isAutoStart = isAutoStart(packageInfo.packageName);
            list.add(new AutoStartModel(icon, label, packageInfo.packageName, isAutoStart));
        }

        // mPkgNames must follow the list order exactly, because onItemClick uses indexOf on it as
        // the adapter position. When the list is empty, mPkgNames keeps its previous value.
        if (list.size() > 0) {
            mPkgNames = new ArrayList<>(list.size());
            for (AutoStartModel model : list) {
                mPkgNames.add(model.getPkgName());
            }
        }
        return list;
    }

    /**
     * The checks run in order: the keep list wins first, so those apps show even when they are
     * system apps; then the app family's own packages are hidden; anything else is hidden only if
     * it carries FLAG_SYSTEM. For example, a user-installed app that is on neither list has no
     * FLAG_SYSTEM, so this returns false and it is shown.
     */
    private boolean shouldIgnorePackage(PackageInfo packageInfo) {
        final String pkg = packageInfo.packageName;
        // 这些应用即使是系统应用也保留显示
        if (pkg.equals("teaonly.rk.droidipcam")
            || pkg.equals("com.android.tv")
            || pkg.equals("com.android.rockchip.camera2")
            || pkg.equals("com.softwinner.awvideoin")
            || pkg.equals("com.android.chrome")
            || pkg.equals("com.hisilicon.tvui")) {
            return false;
        }

        // 过滤到相关包名
        if (pkg.equals("cn.fenvinor.lcd.services")
            || pkg.equals("cn.fenvinor.toolbox")
            || pkg.equals("cn.fenvinor.testapp")
            || pkg.equals("cn.fenvinor.service.telephony")
            || pkg.equals("cn.fenvinor.burnintest")
            || pkg.equals("com.niti.nanjing.guidescreen")) {
            return true;
        }

        // 与系统有关的过滤掉
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    public void onItemClick(AutoStartModel autoStartModel) {
        String pkgName = autoStartModel.getPkgName();
        // 这里需要处理 特殊包名
        if ("cn.fenvinor.lcd.player".equals(pkgName)) {
            // A result of 1 means on and 0 means off; any other value leaves the model as it was
            // and shows the failure toast, but the row is still rebound below.
            int state = PlatformTool.changeMagicPlayerAutoStartState(this);
            if (state == 1) {
                autoStartModel.setAutoStart(true);
            } else if (state == 0) {
                autoStartModel.setAutoStart(false);
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            SharedPreferences sp = getAutoStartListSp();
            // The set is copied because the set that getStringSet returns must not be changed in
            // place.
            Set<String> set = new HashSet<String>(sp.getStringSet("list", new HashSet<>()));
            if (set.contains(pkgName)) {
                set.remove(pkgName);
                autoStartModel.setAutoStart(false);
            } else {
                set.add(pkgName);
                autoStartModel.setAutoStart(true);
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next isAutoStart read already sees the change.
            sp.edit().putStringSet("list", set).apply();
        }

        // This position is valid only while mPkgNames matches the adapter order. Only that one row
        // is rebound.
        int position = mPkgNames.indexOf(pkgName);
        mAutoStartListAdapter.notifyItemChanged(position, false);
    }

    /**
     * 是否已设置开机自启动
     */
    private boolean isAutoStart(String packageName) {
        boolean isAutoStart = false;
        if ("cn.fenvinor.lcd.player".equals(packageName)) {
            // Reads the state from PlatformTool rather than preferences, so clearing the
            // preference file has no effect on it.
            isAutoStart = PlatformTool.isMagicPlayerAutoStart();
        } else {
            // A missing key gives the empty default set, so every app starts as off.
            Set<String> list = getAutoStartListSp().getStringSet("list", new HashSet<>());
            return list.contains(packageName);
        }
        return isAutoStart;
    }

    private SharedPreferences getAutoStartListSp() {
        // One private file shared by the clear, toggle and lookup paths; its only key is "list".
        return getSharedPreferences("AutoStartList", Context.MODE_PRIVATE);
    }
}
