/*
 * Shows a read-only page of device facts, each read once in onCreate: Android release, CPU id,
 * Android ID, firmware and hardware versions, serial number, display size and refresh rate, and
 * Ethernet and Wi-Fi addresses. MCU details come either from a background read of LcdMcuManager or
 * from an EventBus McuDataModel event, and setMcuData handles both. Hidden options open after
 * three quick taps counted in isQuickClick. On the system version row they toggle the saved
 * repair-tools row; on the MCU row they reveal the MCU update and register rows. The update row
 * looks for an image file, asks for confirmation and flashes it on a worker thread through su
 * commands.
 */
package cn.fenvinor.toolbox.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.McuDataModel;
import cn.fenvinor.toolbox.tool.LcdMcuManager;
import cn.fenvinor.toolbox.util.AndroidUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceIdUtils;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.EventBusHelper;
import cn.fenvinor.toolbox.util.FileUtils;
import cn.fenvinor.toolbox.util.NetworkUtils;
import cn.fenvinor.toolbox.util.SnVersion;
import cn.fenvinor.toolbox.util.StorageUtils;
import cn.fenvinor.toolbox.util.SysPropUtils;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemInfoActivity extends AppCompatActivity {

    private static final String TAG = "SystemInfoActivity";

    /**
     * True when DeviceProperties reports an MCU; it decides whether the MCU row and its background
     * read exist at all.
     */
    private boolean mIsMcuShow;
    private TextView mTvReadRegister;
    private TextView mTvMcuVersion;
    private View mRlMcuVersion;
    /**
     * Starts true and is replaced by McuDataModel.isSupportMcuUpdate in setMcuData;
     * onMcuVersionClick uses it to show or hide the update row.
     */
    private boolean mIsSupportMcuUpdate = true;
    private String mHdModel;

    /**
     * Shared tap state for isQuickClick. Both hidden-option rows use it, so taps on either row
     * count toward the same run of three.
     */
    private long mLastClickTime;
    private int mClickCount;
    private boolean mShowRepairTools;
    private View mItemRepairTools;
    private TextView mTvUpdatePath;
    /**
     * Set before the flashing thread starts and cleared when it ends, so a second confirm while it
     * runs only shows a toast.
     */
    private boolean mMcuUpdating;
    private String mUpdatePath;
    private static final String  MAC_ADDRESS_READ_WRITE = "/mnt/private/ULI/factory/mac.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_info);
        setContentView(R.layout.activity_system_info);
        // Registered before initData and paired with unregister in onDestroy, so MCU events can
        // reach handleMessage while the page is open.
        EventBusHelper.register(this);
        // initView must run first, because initData and the code below use the view fields it
        // fills.
        initView();
        initData();
        int type = DeviceProperties.getDeviceType();
        findViewById(R.id.item_system_version).setOnClickListener(v -> onSystemVersionClick());
        ((TextView) findViewById(R.id.tv_system_version)).setText(Build.VERSION.RELEASE);

        // Prefers ro.cpuno and falls back to ro.serialno when that property is empty.
        String cpuId = SysPropUtils.getSystemProperty("ro.cpuno");
        if (TextUtils.isEmpty(cpuId)) {
            cpuId = SysPropUtils.getSystemProperty("ro.serialno");
        }
        ((TextView) findViewById(R.id.tv_cpu_id)).setText(cpuId);
        String androidId = Settings.Secure.getString(
                this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ((TextView) findViewById(R.id.tv_android_id)).setText(androidId);

        //972硬件版本号单独管理，显示查询
        if (type == DeviceType.HD_972S) {
            findViewById(R.id.item_hardware_version).setVisibility(View.VISIBLE);
            String hardwareVersion = SysPropUtils.getSystemProperty("ro.hardware.hd_version");
            ((TextView) findViewById(R.id.tv_hardware_version)).setText(hardwareVersion);
        }


        mRlMcuVersion.setOnClickListener(v -> onMcuVersionClick());
        findViewById(R.id.item_update_mcu).setOnClickListener(v -> onUpdateClick());
        // Checked once here only for the label; onUpdateClick searches again, so a drive inserted
        // later is found.
        mUpdatePath = getUpdateImgPath();
        if (mUpdatePath != null) {
            mTvUpdatePath.setText(mUpdatePath);
        } else {
            mTvUpdatePath.setText(getString(R.string.update_not_file));
        }
        // Restores the repair-tools visibility saved by the last toggle in onSystemVersionClick;
        // it is applied to the row at the end of onCreate.
        mShowRepairTools = ConfigSaveHelper.isRepairToolsVisible(this);

        String firmwareVersion = DeviceProperties.getBuildVersion();
        TextView tvFirmwareVersion = findViewById(R.id.tv_firmware_version);
        tvFirmwareVersion.setText(firmwareVersion);

        // SN 与 MAC 的来源随设备类型和 SN 版本而不同
        String deviceId;
        // The tool-reported MAC is tried first for every device type; each branch below only fills
        // it from another source when it is empty.
        String mac = DeviceIdUtils.hdToolGetMac();
        // For these three types the SN source follows getSnVersion: ro.serialno, ro.deviceid, or
        // else DeviceIdUtils.readSn(DeviceType.M10). In that last case the MAC also falls back to
        // the factory file at MAC_ADDRESS_READ_WRITE before trying the Ethernet interface.
        if (type == DeviceType.HD_40S || type == DeviceType.HD_133T || type == DeviceType.HD_133M) {
            if (DeviceProperties.getSnVersion() == SnVersion.SERIAL_NO) {
                deviceId = SysPropUtils.getSystemProperty("ro.serialno");
                if (TextUtils.isEmpty(mac)) {
                    mac = NetworkUtils.getEthMac();
                }
            } else if (DeviceProperties.getSnVersion() == SnVersion.DEVICE_ID) {
                deviceId = SysPropUtils.getSystemProperty("ro.deviceid");
                if (TextUtils.isEmpty(mac)) {
                    mac = NetworkUtils.getEthMac();
                }
            } else {
                deviceId = DeviceIdUtils.readSn(DeviceType.M10);
                if (TextUtils.isEmpty(mac)) {
                    mac = FileUtils.readText(new File(MAC_ADDRESS_READ_WRITE));
                    if (TextUtils.isEmpty(mac)) {
                        mac = NetworkUtils.getEthMac();
                    }
                }
            }
        } else if (type == DeviceType.HD_972S) {
            deviceId = DeviceIdUtils.readSn972S();
            if (TextUtils.isEmpty(mac)) {
                mac = NetworkUtils.getEthMac();
            }
        } else if (type == DeviceType.HD_811V || type == DeviceType.HD_352C) {
                deviceId = SysPropUtils.getSystemProperty("ro.deviceid");
                if (TextUtils.isEmpty(mac)) {
                    mac = NetworkUtils.getEthMac();
                }
        } else {
            // Other types use the same SN version choice, reading DeviceIdUtils.readSn(0) in the
            // last case, with the Ethernet MAC as fallback.
            if (DeviceProperties.getSnVersion() == SnVersion.SERIAL_NO) {
                deviceId = SysPropUtils.getSystemProperty("ro.serialno");
            } else if (DeviceProperties.getSnVersion() == SnVersion.DEVICE_ID) {
                deviceId = SysPropUtils.getSystemProperty("ro.deviceid");
            } else {
                deviceId = DeviceIdUtils.readSn(0);
            }
            if (TextUtils.isEmpty(mac)) {
                mac = NetworkUtils.getEthMac();
            }
        }
        // Shows a fixed placeholder when no source gave a MAC, so the field is never blank.
        if (TextUtils.isEmpty(mac)) {
            mac = "00:00:00:00:00:00";
        }

        ((TextView) findViewById(R.id.tv_device_sn)).setText(deviceId);
        WindowManager wm = getWindowManager();
        // Rounds the refresh rate to whole hertz; for example, a 1920x1080 display at 59.94 Hz is
        // shown as 1920x1080/60Hz.
        int refreshRateHZ = Math.round(wm.getDefaultDisplay().getRefreshRate());
        Point size = AndroidUtils.getDeviceDisplaySize(this);
        String resolution = size.x + "x" + size.y + "/" + refreshRateHZ + "Hz";
        ((TextView) findViewById(R.id.tv_system_resolution)).setText(resolution);
        ((TextView) findViewById(R.id.tv_eth_mac)).setText(mac);
        String ip = NetworkUtils.getEthIp("0.0.0.0");
        ((TextView) findViewById(R.id.tv_eth_ip)).setText(ip);
        // A null Wi-Fi MAC or IP hides that row instead of showing an empty value.
        String wifiMac = NetworkUtils.getWifiMac();
        if (wifiMac != null) {
            ((TextView) findViewById(R.id.tv_wifi_mac)).setText(wifiMac);
        } else {
            findViewById(R.id.item_wifi_mac).setVisibility(View.GONE);
        }

        String wifiIp = NetworkUtils.getWifiIp();
        if (wifiIp != null) {
            ((TextView) findViewById(R.id.tv_wifi_ip)).setText(wifiIp);
        } else {
            findViewById(R.id.item_wifi_ip).setVisibility(View.GONE);
        }
        findViewById(R.id.item_repair_tools).setOnClickListener(v -> onRepairToolsClick());
        findViewById(R.id.item_ntp_school_hours).setOnClickListener(v -> onNtpSchoolHoursClick());
        findViewById(R.id.item_apk_install).setOnClickListener(v -> onApkInstallClick());
        mItemRepairTools.setVisibility(mShowRepairTools ? View.VISIBLE : View.GONE);
    }

    private void initData() {
        mHdModel = SysPropUtils.getSystemProperty(DeviceProperties.PROP_MODEL);
        mIsMcuShow = DeviceProperties.isSupportMcu();
        if (mIsMcuShow) {
            // 40S 型号先隐藏，读到 MCU 版本后再显示
            if (mHdModel.contains("40S")) {
                mRlMcuVersion.setVisibility(View.GONE);
            } else {
                mRlMcuVersion.setVisibility(View.VISIBLE);
            }
            // getMcuData is slow, so it runs off the main thread. A non-null result is handed back
            // to the UI thread through runOnUiThread; null leaves the row as it is.
            new Thread(()->{
                LcdMcuManager mgr = LcdMcuManager.getInstance();
                //耗时操作
                McuDataModel data = mgr.getMcuData();
                if(data!=null) {
                    runOnUiThread(()-> setMcuData(data));
                }
            }).start();

        } else {
            mRlMcuVersion.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mItemRepairTools = findViewById(R.id.item_repair_tools);
        mTvUpdatePath = findViewById(R.id.tv_update_path);
        mTvReadRegister = findViewById(R.id.tv_register_value);
        mTvMcuVersion = findViewById(R.id.tv_mcu_version);
        mRlMcuVersion = findViewById(R.id.item_mcu_version);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(McuDataModel event) {
        setMcuData(event);
    }

    private void onSystemVersionClick() {
        // The toggle flips on the third quick tap and is saved at once, so it persists when the
        // page is reopened.
        if (isQuickClick()) {
            mShowRepairTools = !mShowRepairTools;
            mItemRepairTools.setVisibility(mShowRepairTools ? View.VISIBLE : View.GONE);
            ConfigSaveHelper.setRepairToolsVisible(this, mShowRepairTools);
        }
    }

    private void onMcuVersionClick() {
        if (isQuickClick()) {
            // Reveals the update row only if the last MCU data allowed updates; the register row
            // is always revealed.
            findViewById(R.id.item_update_mcu).setVisibility(mIsSupportMcuUpdate ? View.VISIBLE : View.GONE);
            findViewById(R.id.item_read_register).setVisibility(View.VISIBLE);
        }
    }

    private void onUpdateClick() {
        // Searches again at click time. The dialog's confirm reads mUpdatePath when pressed, and
        // when no file is found update_fail is shown instead of a dialog.
        mUpdatePath = getUpdateImgPath();
        if (mUpdatePath != null) {
            String message = getString(R.string.find_mcu_firmware)+"\"" + mUpdatePath+"\""+","+getString(R.string.whether_to_upgrade);
            new AlertDialog.Builder(this).setMessage(message).
                    setNegativeButton(R.string.cancel, (dialog,which)->{}).
                    setPositiveButton(R.string.confirm, (dialog,which)-> updateMcuFirmware(mUpdatePath)).
                    show();
        } else {
            showToast(getString(R.string.update_fail));
        }
    }

    private void updateMcuFirmware(String updatePath) {
        if (!mMcuUpdating) {
            mMcuUpdating = true;
            new Thread(()->{
                //设置读写权限
                CommandLine.ExecuteResult chmodResult = CommandLine.executeSu("chmod 777 " + updatePath);
                if (chmodResult.exitCode == 0) {
                    // The command text from LcdMcuManager is joined directly with the image path.
                    CommandLine.ExecuteResult updateResult = CommandLine.executeSu(LcdMcuManager.getUpdateCommand() + updatePath);
                    if (updateResult.exitCode == 0) {
                        showToast(getString(R.string.update_success));
                    } else {
                        showToast(getString(R.string.update_fail_bin));
                        Log.d(TAG, "updateMcuFirmware: +++ "+ updateResult);
                    }
                } else {
                    showToast(getString(R.string.update_fail_permission));
                }
                // Reset after every outcome so another update can be started.
                mMcuUpdating = false;
            }).start();
        } else {
            showToast(getString(R.string.updating_now));
        }
    }


    /**
     * Callable from any thread; on a worker thread the toast is posted to the UI thread.
     */
    private void showToast(String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(()-> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
        }
    }

    private void setMcuData(McuDataModel data) {
        if (data == null) {
            return;
        }
        // Only 40S models need this step, since initData hid their row. The focus links make D-pad
        // navigation move between the system version row and the MCU row.
        if (mHdModel.contains("40S") && !TextUtils.isEmpty(data.getVersion())) {
            mRlMcuVersion.setVisibility(View.VISIBLE);
            findViewById(R.id.item_system_version).setNextFocusDownId(R.id.item_mcu_version);
            findViewById(R.id.item_mcu_version).setNextFocusUpId(R.id.item_system_version);
        }
        // Stored for onMcuVersionClick; the update row is not redrawn here, so a change takes
        // effect on the next triple tap.
        mIsSupportMcuUpdate = data.isSupportMcuUpdate();
        mTvMcuVersion.setText(data.getVersion());
        mTvReadRegister.setText(data.getRegister());
    }

    /**
     * 获取更新固件的路径，优先从U盘，没有再检查内置SD卡
     * @return 路径或者null
     */
    private String getUpdateImgPath() {
        // The leading slash only joins the name under the storage directory, because File(parent,
        // child) resolves the child relative to parent.
        String imgFileName = LcdMcuManager.getUpdateImgFileName();
        File file;
        imgFileName = "/" + imgFileName;
        //从U盘
        String usbStorage = StorageUtils.getUsbStoragePath(this);
        if (usbStorage != null) {
            file = new File(usbStorage, imgFileName);
            // A file only counts when it exists and has content; an empty file is skipped and the
            // next location is tried.
            if (file.exists() && file.length() > 0) {
                return file.getAbsolutePath();
            }
        }
        //外部SD卡
        file = new File(Environment.getExternalStorageDirectory(), imgFileName);
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns true only on the third tap of a run where each gap is at most 500 ms. Example: taps
     * at 0, 300 and 700 ms give counts 1, 2 and 3, so the third returns true; a fourth at 900 ms
     * gives 4 and returns false, so one run triggers only once. A gap over 500 ms restarts the
     * count at 1.
     */
    private boolean isQuickClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime > 500) {
            mClickCount = 1;
        } else {
            mClickCount++;
        }
        mLastClickTime = now;
        return mClickCount == 3;
    }

    /**
     * Each of these three rows simply opens its own activity.
     */
    private void onRepairToolsClick() {
        Intent intent = new Intent(this, RepairToolsActivity.class);
        startActivity(intent);
    }

    private void onNtpSchoolHoursClick() {
        Intent intent = new Intent(this, NtpSchoolHoursActivity.class);
        startActivity(intent);
    }

    private void onApkInstallClick() {
        Intent intent = new Intent(this, ApkInstallActivity.class);
        startActivity(intent);
    }



}
