/*
 * Runs the toolbox's main settings screen: initView looks up the list items, then initData fills
 * them from PlatformTool, DeviceProperties and SensorBrightnessConfig and hides the items the
 * detected device type does not support. The public methods taking a View are click handlers. Each
 * one either opens a sub-activity, or flips a switch and pushes the new state to PlatformTool
 * straight away, or opens a dialog whose confirm callback saves the value. The camera item opens a
 * dialog that edits an in-memory list of CameraConfig read from and written back to XML. Four
 * quick taps on the version label launch a separate burn-in test app when it is installed.
 */
package cn.fenvinor.toolbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.activity.MoreSettingActivity;
import cn.fenvinor.toolbox.activity.PowerOnOffActivity;
import cn.fenvinor.toolbox.activity.RestartRegularlyActivity;
import cn.fenvinor.toolbox.activity.RotationSettingsActivity;
import cn.fenvinor.toolbox.activity.ScreenOnOffSettingActivity;
import cn.fenvinor.toolbox.activity.SystemInfoActivity;
import cn.fenvinor.toolbox.dialog.ListMenuDialog;
import cn.fenvinor.toolbox.dialog.NumberInputDialog;
import cn.fenvinor.toolbox.model.CameraConfig;
import cn.fenvinor.toolbox.util.CameraConfigXmlUtils;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.PlatformTool;
import cn.fenvinor.toolbox.util.SensorBrightnessConfig;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private View mItemUsbMode, mItemRotation, mItemScreenOnOff, mItemRestartRegularly;
    private TextView mTvUsbMode;
    private Switch mSwHideStatusBar, mSwHideNavBar;
    private TextView mTvSensorMaxBrightnessValue, mTvSensorMinBrightnessValue;
    private SensorBrightnessConfig mConfig;
    /**
     * Camera configs edited by the camera dialog; the list is refilled from XML each time the
     * dialog opens, and export writes the whole list back.
     */
    private final ArrayList<CameraConfig> mCameraConfigs = new ArrayList<>();
    /**
     * The most recent camera dialog; the exit button and onDestroy dismiss it, and each click on
     * the camera item replaces it with a new one.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Tap count and elapsed-realtime time of the last tap on the version label, used by
     * onClickVersion to detect a quick series of taps.
     */
    private int mClickVersionCount;
    private long mLastClickTime;
    private View mItemUpslideNav;
    private Switch mSwUpslideNavBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView must run first, because initData and initSensorBrightnessValue write into the
        // views it looks up.
        initView();
        initData();
    }

    private void initView() {
        mItemUsbMode = findViewById(R.id.item_usb_mode);
        mTvUsbMode = findViewById(R.id.tv_usb_mode);

        mItemRotation = findViewById(R.id.item_rotation);

        mSwHideStatusBar = findViewById(R.id.sw_hide_status_bar);
        mSwHideNavBar = findViewById(R.id.sw_hide_nav_bar);
        mItemUpslideNav = findViewById(R.id.item_upslide_navigation);
        mSwUpslideNavBar = findViewById(R.id.sw_upslide_nav_bar);

        mItemScreenOnOff = findViewById(R.id.item_screen_on_off);
        mItemRestartRegularly = findViewById(R.id.item_restart_regularly);
        TextView tvVer = findViewById(R.id.tv_version);
        // The label shows the version and also serves as the hidden trigger for the burn-in test.
        tvVer.setOnClickListener(v -> onClickVersion());
        tvVer.setText(getAppVersion());

        mTvSensorMaxBrightnessValue = findViewById(R.id.tv_max_sensor_brightness_value);
        mTvSensorMinBrightnessValue = findViewById(R.id.tv_min_sensor_brightness_value);

    }

    private void initData() {
        initSensorBrightnessValue();
        // The device type read here decides which items stay visible and how the D-pad focus chain
        // is wired.
        int deviceType = DeviceProperties.getDeviceType();

        if (DeviceProperties.isSupportModifyUsbMode()) {
            // PlatformTool reports 1 for host mode and 2 for device mode; any other value leaves
            // the label blank.
            int usbMode = PlatformTool.getUsbMode();
            if (usbMode == 1) {
                mTvUsbMode.setText(getString(R.string.host_mode));
            } else if (usbMode == 2) {
                mTvUsbMode.setText(getString(R.string.device_mode));
            } else {
                mTvUsbMode.setText("");
            }
        } else {
            mItemUsbMode.setVisibility(View.GONE);
        }

        // The M10 hides both bar switches. The D-pad focus chain is then rewired so rotation
        // goes straight down to screen on/off.
        if (deviceType != DeviceType.M10) {
            mSwHideStatusBar.setChecked(PlatformTool.getStatusBarState(this) == 1);
            // State 1 means the navigation bar is hidden, and only then is the up-slide option
            // shown, matching what onHideNavigationClick does.
            boolean hide = PlatformTool.getNavBarState(this) == 1;
            mSwHideNavBar.setChecked(hide);
            mItemUpslideNav.setVisibility(hide ? View.VISIBLE : View.GONE);
            mSwUpslideNavBar.setChecked(PlatformTool.getUpSlideNavBar(this) == 1);
        } else {
            findViewById(R.id.item_hide_status_bar).setVisibility(View.GONE);
            findViewById(R.id.item_hide_navigation).setVisibility(View.GONE);
            mItemRotation.setNextFocusDownId(R.id.item_screen_on_off);
            mItemScreenOnOff.setNextFocusUpId(R.id.item_rotation);
        }

        // The M10 also hides the timer switch, so screen on/off focuses down to restart regularly
        // directly.
        if (deviceType == DeviceType.M10) {
            findViewById(R.id.item_timer_switch).setVisibility(View.GONE);
            mItemScreenOnOff.setNextFocusDownId(R.id.item_restart_regularly);
            mItemRestartRegularly.setNextFocusUpId(R.id.item_screen_on_off);
        }

        // Only the HD_M8D keeps the camera configuration item.
        if (deviceType != DeviceType.HD_M8D) {
            findViewById(R.id.item_camera).setVisibility(View.GONE);
        }
    }

    private void initSensorBrightnessValue() {
        // The labels show the saved values, while the edit dialogs start from SettingService's
        // static fields, so the confirm callbacks update both.
        mConfig = new SensorBrightnessConfig(this);
        mConfig.loadBrightnessConfig();
        mTvSensorMaxBrightnessValue.setText(String.valueOf(mConfig.getMaxBrightness()));
        mTvSensorMinBrightnessValue.setText(String.valueOf(mConfig.getMinBrightness()));
    }

    /**
     * Returns "V" followed by the package versionName, or an empty string if the package lookup
     * throws.
     */
    public String getAppVersion() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return "V" + pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void onUsbModeClick(View view) {
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.usb_mode),
                new String[]{getString(R.string.host_mode), getString(R.string.device_mode),
                        getString(R.string.set_host_mode), getString(R.string.set_device_mode)});
        // Indices 0 and 1 call setUsbMode and indices 2 and 3 call setUsbModeOnce. A successful 0
        // or 1 also updates the mode label, while 2 and 3 only show the result toast.
        dialog.setOnMenuItemClickListener(index -> {
            boolean success = false;
            if (index == 0) {
                success = PlatformTool.setUsbMode(this, true);
            } else if (index == 1) {
                success = PlatformTool.setUsbMode(this, false);
            } else if (index == 2) {
                success = PlatformTool.setUsbModeOnce(true);
            } else if (index == 3) {
                success = PlatformTool.setUsbModeOnce(false);
            }
            if (success) {
                if (index == 0) {
                    mTvUsbMode.setText(getString(R.string.host_mode));
                } else if (index == 1) {
                    mTvUsbMode.setText(getString(R.string.device_mode));
                }
                Toast.makeText(MainActivity.this, getString(R.string.setup_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    public void onRotationItemClick(View view) {
        startActivity(new Intent(this, RotationSettingsActivity.class));
    }

    public void onHideNavigationClick(View view) {
        // The switch is toggled by hand from its current state, with 1 meaning hide; for example,
        // an unchecked switch gives hide = 1, which checks the switch, hides the bar and reveals
        // the up-slide option.
        int hide = mSwHideNavBar.isChecked() ? 0 : 1;
        mSwHideNavBar.setChecked(hide == 1);
        PlatformTool.setNavBarState(this, hide);
        if (hide == 1) {
            mItemUpslideNav.setVisibility(View.VISIBLE);
            // Hiding the navigation bar always turns up-slide off, both on the switch and through
            // setUpSlideNavBar with 0.
            mSwUpslideNavBar.setChecked(false);
            PlatformTool.setUpSlideNavBar(this, 0);
        } else {
            mItemUpslideNav.setVisibility(View.GONE);
        }
    }

    public void onUpNavigationClick(View view) {
        // The same inverted toggle as the navigation bar switch, with 1 meaning up-slide is on.
        int show = mSwUpslideNavBar.isChecked() ? 0 : 1;
        mSwUpslideNavBar.setChecked(show == 1);
        PlatformTool.setUpSlideNavBar(this, show);
    }

    public void onHideStatusBarClick(View view) {
        // The same toggle pattern, with 1 meaning the status bar is hidden.
        int hide = mSwHideStatusBar.isChecked() ? 0 : 1;
        mSwHideStatusBar.setChecked(hide == 1);
        PlatformTool.setStatusBarState(this, hide);
    }

    public void onScreenOnOffClick(View view) {
        startActivity(new Intent(this, ScreenOnOffSettingActivity.class));
    }

    public void onTimerSwitchClick(View view) {
        startActivity(new Intent(this, PowerOnOffActivity.class));
    }

    public void onRestartRegularlyClick(View view) {
        startActivity(new Intent(this, RestartRegularlyActivity.class));
    }

    public void onMoreSettingsClick(View view) {
        startActivity(new Intent(this, MoreSettingActivity.class));
    }

    public void onSystemInfoClick(View view) {
        startActivity(new Intent(this, SystemInfoActivity.class));
    }

    public void onCameraItemClick(View v) {
        initDialog();
    }

    private void initDialog() {
        // The view is inflated without a parent because the AlertDialog built below becomes its
        // container.
        View view = LayoutInflater.from(this).inflate(R.layout.camera_config_layout, null);
        RelativeLayout rlConfig = view.findViewById(R.id.camera_config_layout);
        Button importButton = view.findViewById(R.id.import_btn);

        // The list is cleared before loading so that opening the dialog again does not add the XML
        // entries a second time.
        mCameraConfigs.clear();
        mCameraConfigs.addAll(CameraConfigXmlUtils.readFromXml());

        importButton.setOnClickListener(v -> {
            if (mCameraConfigs.isEmpty()) {
                return;
            }
            // Only the entry whose camera id equals the index checked in the id group is applied,
            // and each stored field is used directly as a radio button index. The success toast
            // shows even when no entry matches.
            for (int i = 0; i < mCameraConfigs.size(); i++) {
                if (mCameraConfigs.get(i).getCameraId() == getCheckItem(rlConfig.findViewById(R.id.camera_config_id_group))) {
                    //Populate the radio group based on the configuration file
                    setCheckItem(rlConfig.findViewById(R.id.camera_config_id_group), mCameraConfigs.get(i).getCameraId());
                    setCheckItem(rlConfig.findViewById(R.id.camera_config_facing_group), mCameraConfigs.get(i).getFacing());
                    setCheckItem(rlConfig.findViewById(R.id.camera_config_photo_group), mCameraConfigs.get(i).getJpegOrientation());
                    setCheckItem(rlConfig.findViewById(R.id.camera_config_video_group), mCameraConfigs.get(i).getDegree());
                }
            }
            Toast.makeText(MainActivity.this, R.string.camera_config_tips_import_success, Toast.LENGTH_SHORT).show();
        });

        Button exportButton = view.findViewById(R.id.export_btn);
        exportButton.setOnClickListener(v -> {
            // Each setting is stored as the index of the checked radio button, which is the same
            // form the import button reads back.
            int cameraId = getCheckItem(rlConfig.findViewById(R.id.camera_config_id_group));
            int facing = getCheckItem(rlConfig.findViewById(R.id.camera_config_facing_group));
            int jpegRotation = getCheckItem(rlConfig.findViewById(R.id.camera_config_photo_group));
            int videoRotation = getCheckItem(rlConfig.findViewById(R.id.camera_config_video_group));
            boolean exists = false;
            // An existing entry with the same camera id is updated in place and the loop stops at
            // the first match; otherwise a new entry is appended.
            for (int i = 0; i <mCameraConfigs.size(); i++) {
                if (mCameraConfigs.get(i).getCameraId() == cameraId) {
                    mCameraConfigs.get(i).setFacing(facing);
                    mCameraConfigs.get(i).setDegree(videoRotation);
                    mCameraConfigs.get(i).setJpegOrientation(jpegRotation);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                mCameraConfigs.add(new CameraConfig(cameraId, videoRotation, facing, jpegRotation));
            }
            if (mCameraConfigs.isEmpty()) {
                Log.w(TAG, "no camera config to export");
                return;
            }
            // The whole list is written, including entries for other camera ids loaded when the
            // dialog opened.
            CameraConfigXmlUtils.writeToXml(mCameraConfigs);
            Toast.makeText(MainActivity.this,
                    R.string.camera_config_tips_export_success,
                    Toast.LENGTH_SHORT).show();
        });

        Button exitButton = view.findViewById(R.id.exit);
        // The listener reads the field when clicked, so it dismisses the dialog that is current at
        // that moment.
        exitButton.setOnClickListener(v -> {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
        });

        // The dialog is created after all listeners are attached; they reach it only through
        // mAlertDialog.
        mAlertDialog = new AlertDialog.Builder(this).setView(view).create();
        mAlertDialog.show();
    }

    /**
     * Get the index of the checked child of the radio group
     *
     * @param radioGroup radio group
     * @return index of the checked child, 0 if none
     */
    private int getCheckItem(RadioGroup radioGroup) {
        // Each child is cast to RadioButton, so every child of the group must be one. An empty
        // group and a group with nothing checked both give 0, the same result as a checked first
        // button.
        int childCount = radioGroup.getChildCount();
        if (childCount == 0) {
            return 0;
        }
        RadioButton radioButton ;
        for (int i = 0; i < childCount; i++) {
            radioButton = (RadioButton) radioGroup.getChildAt(i);
            if(radioButton.isChecked()) {
                return  i;
            }
        }
        return 0;
    }

    /**
     * Set the selected child item of the radio group
     *
     * @param radioGroup radio group
     * @param index child index
     */
    private void setCheckItem( RadioGroup radioGroup , int index) {
        ((RadioButton)radioGroup.getChildAt(index)).setChecked (true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open camera dialog from outliving its window when the activity
        // is destroyed.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }

    public void onMaxSensorBrightnessValueClick(View view) {
        // The dialog starts from the current value held in SettingService.
        NumberInputDialog dialog = NumberInputDialog.newInstance(SettingService.MAX_SENSOR_BRIGHTNESS_VALUE);
        dialog.setOnConfirmListener(value -> {
            // Only values from 1 to 255 are accepted; for example, 0 or 300 changes nothing and
            // shows no message.
            if (value > 0 && value <= 255) {

            mTvSensorMaxBrightnessValue.setText(String.valueOf(value));
            // The new value goes to the label, the shared SettingService field and the saved
            // config, and then a broadcast announces the change.
            SettingService.MAX_SENSOR_BRIGHTNESS_VALUE = value;
            mConfig.setMaxBrightness(value);
            mConfig.saveBrightnessConfig();
                try {
                    // The broadcast carries no extras, so receivers have to read the new value
                    // from elsewhere.
                    Intent intent = new Intent("cn.fenvinor.action.INFRARED_SENSOR_VALUE_CHANGE");
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "NumberInputDialog");
    }

    public void onMinSensorBrightnessValueClick(View view) {
        // This mirrors the maximum handler with the same 1 to 255 range, but it updates the
        // minimum fields.
        NumberInputDialog dialog = NumberInputDialog.newInstance(SettingService.MIN_SENSOR_BRIGHTNESS_VALUE);
        dialog.setOnConfirmListener(value -> {
            if (value > 0 && value <= 255) {
                mTvSensorMinBrightnessValue.setText(String.valueOf(value));
                SettingService.MIN_SENSOR_BRIGHTNESS_VALUE = value;
                mConfig.setMinBrightness(value);
                mConfig.saveBrightnessConfig();
                try{
                    Intent intent = new Intent("cn.fenvinor.action.INFRARED_SENSOR_VALUE_CHANGE");
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "NumberInputDialog");
    }

    private void onClickVersion() {
        long now = SystemClock.elapsedRealtime();
        // A gap of more than 2000 ms starts a new series. For example, taps at 0, 500, 1000 and
        // 1500 ms count 1, 2, 3, 4, and the fourth tap triggers.
        if (now - mLastClickTime > 2000) {
            mClickVersionCount = 1;
        } else {
            mClickVersionCount++;
        }
        mLastClickTime = now;
        // The count resets to 0 after triggering, so another four quick taps are needed to launch
        // again.
        if (mClickVersionCount > 3) {
            mClickVersionCount = 0;
            startBurnTest();
        }
    }

    private void startBurnTest() {
        // The installed check comes first so that a missing app gives a toast instead of a failed
        // launch.
        if (isAppInstalled()) {
            Log.d(TAG, "onClickVersion: isAppInstalled3");
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // The target is named explicitly by package and class, and FLAG_ACTIVITY_NEW_TASK
                // starts it in its own task.
                intent.setClassName("cn.fenvinor.burnintest", "cn.fenvinor.burnintest.MainActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.app_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isAppInstalled(){
        final PackageManager packageManager = getPackageManager();
        boolean installed = true;
        try {
            // Only NameNotFoundException marks the app as missing; any other exception propagates
            // to the caller.
            packageManager.getPackageInfo("cn.fenvinor.burnintest", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
