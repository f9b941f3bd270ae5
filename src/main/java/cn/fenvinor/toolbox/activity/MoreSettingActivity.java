/*
 * Settings screen that shows the device's current platform settings as rows and applies a change
 * when a row is tapped. onCreate runs initView, which finds the views and wires each row's click
 * handler, and then initData, which hides rows the device does not support and loads current
 * values into the labels, the switches and the mirror fields. Toggle handlers set the switch
 * first, write the new value through PlatformTool, a system property or LcdMcuManager, and on a
 * reported failure put the switch back. Many changes end with a reboot prompt. Uninstall actions
 * run on a worker thread while the loading view is shown.
 */
package cn.fenvinor.toolbox.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.dialog.ListMenuDialog;
import cn.fenvinor.toolbox.dialog.NumberInputDialog;
import cn.fenvinor.toolbox.dialog.TimeInputDialog;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.tool.LcdMcuManager;
import cn.fenvinor.toolbox.util.AndroidUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.CommonTools;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.IREventReader;
import cn.fenvinor.toolbox.util.PlatformTool;
import cn.fenvinor.toolbox.util.SysPropUtils;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class MoreSettingActivity extends AppCompatActivity {

    private static final String TAG = "MoreSettingActivity";
    /**
     * Used in two places: initData checks that this package is installed to decide whether the
     * display-correction row is shown, and onSetDisplayCorrection builds the explicit component to
     * launch from it.
     */
    private static final String DISPLAY_ADJUST_PACKAGE = "com.rockchip.graphics";

    private TextView mTvIrSleepTime;
    private TextView mTvLcdDensity;
    private TextView mTvPrimaryDisplay;
    private Switch mSwNetworkAdb;
    private Switch mSwWallpaperFixSize;
    private Switch mSwMcuBootTimer;
    private Switch mSwUart3PinUse;
    private View mItemLcdDensity;
    private View mItemIrSleepTime;
    private View mItemDisplayCorrection;
    private View mItemNetworkAdb;
    private View mItemWallpaperFixSize;
    private View mItemMcuBootTimer;
    private View mItemUart3PinUse;
    private View mItemBootLogo;
    private View mItemTelephoneMonitor;
    private View mItemAutoStart;
    private View mItemSaveLogcatInfo;
    private View mItemUninstallPlayer;
    private View mItemWhiteList;
    private View mItemLowMemWhiteList;
    private View mItemSetPrimaryDisplay;
    private View mItemUninstallDisplayAdjust;
    private View mLoadingView;

    /**
     * Seconds of IR sleep delay, where 0 or less means never; it stays 0 when the IR row is
     * hidden.
     */
    private int mSleepDelayTime;
    private int mLcdDensity;
    /**
     * These booleans mirror the last value known to be applied. Toggle handlers derive the new
     * value from them rather than from the switch, and they change only when the write succeeds.
     */
    private boolean mNetworkAdb;
    private boolean mUart3ForTtys3;
    private boolean mWallpaperFixSize;

    private View mItemForceHdmiOut;
    private Switch mSwForceHdmiOut;
    private boolean mEnableForceHdmiOut;

    /**
     * Written as "on" or "off"; initData treats only "on" as enabled.
     */
    private static final String FORCE_HDMI_OUT = "persist.force.hdmiout";

    private View mItemPlayerEnableCmd;
    private Switch mSwPlayerEnableCmd;
    /**
     * Written as "true" or "false"; only "true" checks the switch in initData.
     */
    private static final String ENABLE_CMD = "persist.player.cmd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.more_settings);
        setContentView(R.layout.activity_more_setting);
        // initView must run first because initData writes into the views it looks up.
        initView();
        initData();
    }

    /**
     * Click listeners sit on the whole row views, and no listener is set on the switches
     * themselves; a row tap is what flips its switch and applies the setting.
     */
    private void initView() {
        mLoadingView = findViewById(R.id.loading_view);
        mItemIrSleepTime = findViewById(R.id.item_ir_sleep_time);
        mItemIrSleepTime.setOnClickListener(view -> onIrSensorSleepClick());

        mTvIrSleepTime = findViewById(R.id.tv_ir_sleep_time);
        mItemLcdDensity = findViewById(R.id.item_set_lcd_density);
        mItemLcdDensity.setOnClickListener(view -> onSetLcdDensity());

        mTvLcdDensity = findViewById(R.id.tv_lcd_density);
        mItemDisplayCorrection = findViewById(R.id.item_display_correction);
        mItemDisplayCorrection.setOnClickListener(view -> onSetDisplayCorrection());

        mItemSetPrimaryDisplay = findViewById(R.id.item_set_primary_display);
        mTvPrimaryDisplay = findViewById(R.id.tv_primary_display);
        mItemSetPrimaryDisplay.setOnClickListener(view -> onSetPrimaryDisplay());
        mItemNetworkAdb = findViewById(R.id.item_network_adb);
        mItemNetworkAdb.setOnClickListener(view -> onNetworkAdbStateClick());

        mSwNetworkAdb = findViewById(R.id.sw_network_adb);
        mItemWallpaperFixSize = findViewById(R.id.item_wallpaper_fix_size);
        mItemWallpaperFixSize.setOnClickListener(view -> onWallpaperFixSizeClick());

        mSwWallpaperFixSize = findViewById(R.id.sw_wallpaper_fix_size);
        mItemMcuBootTimer = findViewById(R.id.item_mcu_boot_timer);
        mItemMcuBootTimer.setOnClickListener(view -> onMcuBootTimerClick());

        mSwMcuBootTimer = findViewById(R.id.sw_mcu_boot_timer);
        mItemUart3PinUse = findViewById(R.id.item_uart3_pin_use);
        mItemUart3PinUse.setOnClickListener(view -> onUart3PinUseClick());

        mSwUart3PinUse = findViewById(R.id.sw_uart3_pin_use);
        mItemForceHdmiOut = findViewById(R.id.item_force_hdmi_out);
        mItemForceHdmiOut.setOnClickListener(view -> onForceHdmiOut());
        mSwForceHdmiOut = findViewById(R.id.sw_force_hdmi_out);

        mItemPlayerEnableCmd = findViewById(R.id.item_player_enable_cmd);
        mItemPlayerEnableCmd.setOnClickListener(view -> onPlayerEnableCmd());
        mSwPlayerEnableCmd = findViewById(R.id.sw_player_enable_cmd);

        mItemBootLogo = findViewById(R.id.item_boot_logo);
        mItemBootLogo.setOnClickListener(view -> onBootLogoClick());

        mItemTelephoneMonitor = findViewById(R.id.item_telephone_monitor);
        mItemTelephoneMonitor.setOnClickListener(view -> onTelePhoneMonitorClick());
        mItemAutoStart = findViewById(R.id.item_auto_start);
        mItemAutoStart.setOnClickListener(view -> onAutoStartClick());
        mItemSaveLogcatInfo = findViewById(R.id.item_save_logcat_info);
        mItemSaveLogcatInfo.setOnClickListener(view -> onSaveLogcatInfoClick());

        mItemUninstallPlayer = findViewById(R.id.item_uninstall_player);
        mItemUninstallPlayer.setOnClickListener(view -> onUninstallMagicPlayerClick());

        mItemWhiteList = findViewById(R.id.item_white_list);
        mItemWhiteList.setOnClickListener(view -> onWhiteListClick());

        mItemLowMemWhiteList = findViewById(R.id.item_lmkd_white_list);
        // The low-memory whitelist row opens its screen directly, with no handler method.
        mItemLowMemWhiteList.setOnClickListener(view -> {
            startActivity(new Intent(this, LowMemWhiteListActivity.class));
        });

        mItemUninstallDisplayAdjust = findViewById(R.id.item_uninstall_display_adjust);
        mItemUninstallDisplayAdjust.setOnClickListener(view -> onUninstallDisplayAdjustClick());
    }

    private void initData() {
        // The IR row is shown only when an IR event source exists; otherwise the stored delay is
        // never read.
        if (IREventReader.isEventAvailable()) {
            mItemIrSleepTime.setVisibility(View.VISIBLE);
            mSleepDelayTime = ConfigSaveHelper.getIrSleepDelayTime(this);
            mTvIrSleepTime.setText(getSleepTimeName(mSleepDelayTime));
        } else {
            mItemIrSleepTime.setVisibility(View.GONE);
        }

        mItemLcdDensity.setVisibility(View.VISIBLE);
        mLcdDensity = PlatformTool.getLcdDensity();
        mTvLcdDensity.setText(String.valueOf(mLcdDensity));

        // On devices without primary-display support the row is hidden and the current primary
        // output is never read.
        if (DeviceProperties.isSupportPrimaryDisplay()) {
            String primaryDisplay = PlatformTool.getPrimaryDisplay();
            mTvPrimaryDisplay.setText(getUIPrimaryDisplayName(primaryDisplay));
        } else {
            mItemSetPrimaryDisplay.setVisibility(View.GONE);
        }

        mItemNetworkAdb.setVisibility(View.VISIBLE);
        mNetworkAdb = PlatformTool.isNetworkAdbEnable();
        mSwNetworkAdb.setChecked(mNetworkAdb);

        if (DeviceProperties.isSupportWallpaperFixSize()) {
            // Even on supporting devices the wallpaper row is hidden on Android O and later, so
            // mWallpaperFixSize keeps false there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mItemWallpaperFixSize.setVisibility(View.GONE);
            } else {
                mItemWallpaperFixSize.setVisibility(View.VISIBLE);
                mWallpaperFixSize = PlatformTool.isWallpaperFixSize();
                mSwWallpaperFixSize.setChecked(mWallpaperFixSize);
            }
        } else {
            mItemWallpaperFixSize.setVisibility(View.GONE);
        }


        if (DeviceProperties.isMcuValid()) {
            mItemMcuBootTimer.setVisibility(View.VISIBLE);
            // The MCU switch has no mirror field; onMcuBootTimerClick later reads the switch
            // itself.
            mSwMcuBootTimer.setChecked(LcdMcuManager.getInstance().isEnableMcuBootTimer());
        } else {
            mItemMcuBootTimer.setVisibility(View.GONE);
        }

        if (DeviceProperties.getDeviceType() == DeviceType.HD_3568V) {
            mItemUart3PinUse.setVisibility(View.VISIBLE);
            // Pin use 2 turns the switch on; any other value, such as 1, leaves it off.
            // onUart3PinUseClick writes back the same 2/1 encoding.
            mUart3ForTtys3 = PlatformTool.getUart3PinUse() == 2;
            mSwUart3PinUse.setChecked(mUart3ForTtys3);
        } else {
            mItemUart3PinUse.setVisibility(View.GONE);
        }

        if (DeviceProperties.isSupportHdmiEnforceOut()) {
            mItemForceHdmiOut.setVisibility(View.VISIBLE);
            String status = SysPropUtils.getSystemProperty(FORCE_HDMI_OUT);
            // Only the exact value "on" enables the switch; an empty, missing or "off" value
            // leaves it off.
            if (!TextUtils.isEmpty(status) && Objects.equals(status, "on")) {
                mEnableForceHdmiOut = true;
            } else {
                mEnableForceHdmiOut = false;
            }
            mSwForceHdmiOut.setChecked(mEnableForceHdmiOut);
        } else {
            mItemForceHdmiOut.setVisibility(View.GONE);
        }

        // The player command row is never hidden; only the exact string "true" checks its switch.
        if (Objects.equals(SysPropUtils.getSystemProperty(ENABLE_CMD), "true")) {
            mSwPlayerEnableCmd.setChecked(true);
        } else {
            mSwPlayerEnableCmd.setChecked(false);
        }

        mItemBootLogo.setVisibility(View.VISIBLE);
        mItemAutoStart.setVisibility(View.VISIBLE);
        // The uninstall row appears only when that player is installed; it is not refreshed after
        // an uninstall on this screen.
        if (CommonTools.isMagicPlayerInstall(this)) {
            mItemUninstallPlayer.setVisibility(View.VISIBLE);
        } else {
            mItemUninstallPlayer.setVisibility(View.GONE);
        }

        // Both whitelist rows share one capability flag and are shown or hidden together.
        if (DeviceProperties.isSupportWhiteList()) {
            mItemWhiteList.setVisibility(View.VISIBLE);
            mItemLowMemWhiteList.setVisibility(View.VISIBLE);
        } else {
            mItemWhiteList.setVisibility(View.GONE);
            mItemLowMemWhiteList.setVisibility(View.GONE);
        }

        if (AndroidUtils.isPackageInstall(this, DISPLAY_ADJUST_PACKAGE)) {
            mItemDisplayCorrection.setVisibility(View.VISIBLE);
        } else {
            mItemDisplayCorrection.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both uninstall flows: shown before the worker thread starts and hidden on the UI
     * thread when it ends.
     */
    private void showLoading(boolean needShow) {
        mLoadingView.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The menu has seven entries but timeArray has six, so indices 0–5 map to seconds and index 6,
     * the custom entry, opens the time dialog. For example, index 3 gives 60 seconds and index 0
     * gives 0, meaning never.
     */
    private void onIrSensorSleepClick() {
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.ir_sleep_delay_time),
                new String[]{getString(R.string.never), "15秒", "30秒", "1分钟", "5分钟", "30分钟", getString(R.string.custom)});
        final int[] timeArray = {0, 15, 30, 60, 5 * 60, 30 * 60};
        dialog.setOnMenuItemClickListener(index -> {
            if (index < timeArray.length) {
                setIrSleepDelayTime(timeArray[index]);
            } else {
                onSetCustomIrSleepTime();
            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    private void onSetCustomIrSleepTime() {
        // The dialog starts from the current delay, and its result goes through
        // setIrSleepDelayTime so the same minimum applies.
        TimeInputDialog dialog = TimeInputDialog.newInstance(mSleepDelayTime);
        dialog.setOnConfirmListener(this::setIrSleepDelayTime);
        dialog.show(getSupportFragmentManager(), "TimeInputDialog");
    }

    /**
     * Delays of 1–14 seconds are raised to 15, while 0 or less is kept as never; for example, 7
     * becomes 15. The value is then shown, saved through ConfigSaveHelper and posted as a
     * SettingServiceEvent on the default EventBus so subscribers pick up the new delay.
     */
    private void setIrSleepDelayTime(int time) {
        if (time > 0 && time < 15) {
            time = 15;
        }

        mSleepDelayTime = time;
        mTvIrSleepTime.setText(getSleepTimeName(mSleepDelayTime));
        ConfigSaveHelper.setIrSleepDelayTime(this, mSleepDelayTime);
        SettingServiceEvent event = new SettingServiceEvent();
        event.setIrSleepDelayTime(mSleepDelayTime);
        EventBus.getDefault().post(event);
    }

    /**
     * At or below 0 the result is the "never" text, and below 60 it is seconds only. Otherwise it
     * is minutes plus the remaining seconds, with the seconds always included: 90 gives 1 minute
     * 30 seconds and 300 gives 5 minutes 0 seconds.
     */
    private String getSleepTimeName(int second) {
        if (second <= 0) {
            return getString(R.string.never);
        } else if (second < 60) {
            return second + getString(R.string.seconds);
        }
        return (second / 60) + getString(R.string.minutes) + (second % 60) + getString(R.string.seconds);
    }

    private void onSetDisplayCorrection() {
        try {
            String className;
            // Above Q, that is Android R and later, the package's MainActivity is launched;
            // earlier versions launch DRMBizLineAdjustActivity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                className = DISPLAY_ADJUST_PACKAGE + ".MainActivity";
            } else {
                className = DISPLAY_ADJUST_PACKAGE + ".DRMBizLineAdjustActivity";
            }
            ComponentName componentName = new ComponentName(DISPLAY_ADJUST_PACKAGE, className);
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.MAIN");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSetLcdDensity() {
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.lcd_density),
                new String[]{"120(ldpi)", "160(mdpi)", "240(hdpi)", "320(xhdpi)", "480(xxhdpi)", "640(xxxhdpi)", getString(R.string.custom)});
        // Six presets line up with the first six menu entries; index 6 is the custom entry and
        // opens the number dialog.
        final int[] densityArray = {120, 160, 240, 320, 480, 640};
        dialog.setOnMenuItemClickListener(index -> {
            if (index < densityArray.length) {
                setLcdDensity(densityArray[index]);
            } else {
                onSetCustomDensity();

            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    private void onSetCustomDensity() {
        // The dialog starts from the current density, and its result is checked by the same range
        // test in setLcdDensity.
        NumberInputDialog dialog = NumberInputDialog.newInstance(mLcdDensity);
        dialog.setOnConfirmListener(this::setLcdDensity);
        dialog.show(getSupportFragmentManager(), "NumberInputDialog");
    }

    private void setLcdDensity(int density) {
        // Only 80–640 inclusive is accepted: a custom 700 or 60 shows the illegal-parameter toast
        // and changes nothing, while every preset passes.
        if (density < 80 || density > 640) {
            Toast.makeText(this, R.string.illegal_params, Toast.LENGTH_SHORT).show();
            return;
        }

        // The field and label change only when PlatformTool reports success, and the new density
        // is then offered with a reboot prompt.
        if (PlatformTool.setLcdDensity(this, density)) {
            mLcdDensity = density;
            mTvLcdDensity.setText(String.valueOf(mLcdDensity));
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSetPrimaryDisplay() {
        int deviceType = DeviceProperties.getDeviceType();
        String[] displays;
        // The menu labels are always HDMI, eDP and a third, device-specific output in that order;
        // the click handler below maps the same indices to connector names.
        if (deviceType == DeviceType.M30 || deviceType == DeviceType.HD_3399F) {
            displays = new String[]{"HDMI", "eDP", "DSI"};
        } else if (deviceType == DeviceType.HD_3566S) {
            displays = new String[]{"HDMI", "eDP", "DSI-1"};
        } else if (deviceType == DeviceType.HD_3568S) {
            displays = new String[]{"HDMI", "eDP", "LVDS or GVI"};
        } else {
            displays = new String[]{"HDMI", "eDP", "LVDS"};
        }

        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.set_primary_display), displays);
        dialog.setOnMenuItemClickListener(index -> {
            // The primary output defaults to "eDP", which index 1 keeps. plug lists the other two
            // outputs, comma-separated. For example, the 3566S with index 0 gives primary
            // "HDMI-A" and plug "eDP,DSI-1".
            String primary = "eDP";
            String plug;
            if (index == 0) {
                primary = "HDMI-A";
                if (deviceType == DeviceType.M30 || deviceType == DeviceType.HD_3399F) {
                    plug = "eDP,DSI";
                } else if (deviceType == DeviceType.HD_3566S) {
                    plug = "eDP,DSI-1";
                } else if (deviceType == DeviceType.HD_3568S) {
                    // On the 3568S the third label "LVDS or GVI" is written as connector "DPI";
                    // getUIPrimaryDisplayName turns "DPI" back into that label.
                    plug = "eDP,DPI";
                } else {
                    plug = "eDP,LVDS";
                }
            } else if (index == 1) {
                if (deviceType == DeviceType.M30 || deviceType == DeviceType.HD_3399F) {
                    plug = "HDMI-A,DSI";
                } else if (deviceType == DeviceType.HD_3566S) {
                    plug = "HDMI-A,DSI-1";
                } else if (deviceType == DeviceType.HD_3568S) {
                    plug = "HDMI-A,DPI";
                } else {
                    plug = "HDMI-A,LVDS";
                }
            } else if (index == 2) {
                plug = "HDMI-A,eDP";
                if (deviceType == DeviceType.M30 || deviceType == DeviceType.HD_3399F) {
                    primary = "DSI";
                } else if (deviceType == DeviceType.HD_3566S) {
                    primary = "DSI-1";
                } else if (deviceType == DeviceType.HD_3568S) {
                    primary = "DPI";
                } else {
                    primary = "LVDS";
                }
            } else {
                // Any index other than 0–2 returns without writing anything.
                return;
            }

            // On success the label is shown through getUIPrimaryDisplayName, so a "DPI" primary
            // appears as "LVDS or GVI", followed by a reboot prompt.
            if (PlatformTool.setPrimaryDisplay(this, primary, plug)) {
                mTvPrimaryDisplay.setText(getUIPrimaryDisplayName(primary));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    /**
     * Null or empty input gives "", "DPI" gives "LVDS or GVI", and any other connector name, such
     * as "HDMI-A", is shown as is.
     */
    private String getUIPrimaryDisplayName(String primary) {
        String display = primary;
        if (TextUtils.isEmpty(primary)) {
            display = "";
        } else if (primary.equals("DPI")) {
            display = "LVDS or GVI";
        }
        return display;
    }

    private void onNetworkAdbStateClick() {
        // The switch is set before the write so it responds at once; on failure it is reset from
        // mNetworkAdb, which changes only on success. This setting reports success with a toast
        // and no reboot prompt.
        boolean enable = !mNetworkAdb;
        mSwNetworkAdb.setChecked(enable);
        if (PlatformTool.setNetworkAdbEnable(this, enable)) {
            mNetworkAdb = enable;
            Toast.makeText(this, getString(R.string.setup_success), Toast.LENGTH_SHORT).show();
        } else {
            mSwNetworkAdb.setChecked(mNetworkAdb);
            Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void onWallpaperFixSizeClick() {
        // Same flow as network ADB: the switch is set first and rolled back on failure, but
        // success asks for a reboot.
        boolean enable = !mWallpaperFixSize;
        mSwWallpaperFixSize.setChecked(enable);
        if (PlatformTool.setWallpaperFixSize(this, enable)) {
            mWallpaperFixSize = enable;
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            mSwWallpaperFixSize.setChecked(mWallpaperFixSize);
            Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void onMcuBootTimerClick() {
        // With no mirror field, the new state comes from the switch, and the manager call has no
        // failure path, so the switch is never rolled back.
        boolean enable = !mSwMcuBootTimer.isChecked();
        mSwMcuBootTimer.setChecked(enable);
        LcdMcuManager.getInstance().setEnableMcuBootTimer(enable);
    }

    private void onUart3PinUseClick() {
        boolean enable = !mUart3ForTtys3;
        mSwUart3PinUse.setChecked(enable);
        // Enabling writes pin use 2 and disabling writes 1, the encoding initData reads.
        int use = enable ? 2 : 1;
        if (PlatformTool.setUart3PinUse(this, use)) {
            mUart3ForTtys3 = enable;
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            mSwUart3PinUse.setChecked(mUart3ForTtys3);
            Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void onForceHdmiOut() {
        // The field and switch flip before the property write and are never rolled back. "sync" is
        // then run as root to flush file-system buffers before the reboot prompt.
        mEnableForceHdmiOut = !mEnableForceHdmiOut;
        mSwForceHdmiOut.setChecked(mEnableForceHdmiOut);
        if (mEnableForceHdmiOut) {
            SysPropUtils.setSystemProperty(FORCE_HDMI_OUT, "on"); //开启强制输出
        } else {
            SysPropUtils.setSystemProperty(FORCE_HDMI_OUT, "off");
        }
        CommandLine.executeSu("sync");
        AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
    }

    private void onPlayerEnableCmd() {
        // The new state comes from the switch, not a field, and like force HDMI out it is synced
        // and followed by a reboot prompt with no failure check.
        boolean enable = !mSwPlayerEnableCmd.isChecked();
        mSwPlayerEnableCmd.setChecked(enable);
        if (enable) {
            SysPropUtils.setSystemProperty(ENABLE_CMD, "true");
        } else {
            SysPropUtils.setSystemProperty(ENABLE_CMD, "false");
        }
        CommandLine.executeSu("sync");
        AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
    }

    private void onBootLogoClick() {
        startActivity(new Intent(this, BootLogoActivity.class));
    }

    private void onTelePhoneMonitorClick() {
        startActivity(new Intent(this, TelePhoneMonitorActivity.class));
    }

    private void onAutoStartClick() {
        startActivity(new Intent(this, AutoStartActivity.class));
    }

    private void onSaveLogcatInfoClick() {
        startActivity(new Intent(this, SaveLogcatInfoActivity.class));
    }

    private void onWhiteListClick() {
        startActivity(new Intent(this, WhiteListActivity.class));
    }

    private void onUninstallMagicPlayerClick() {
        // Only the confirm button starts the uninstall; cancel just logs.
        new AlertDialog.Builder(this)
                .setMessage(R.string.whether_to_uninstall_magic_player)
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    Log.d(TAG, "cancel uninstall magic player.");
                }).setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
            Log.d(TAG, "confirm uninstall magic player.");
            uninstallMagicPlayer();
        }).show();
    }

    private void uninstallMagicPlayer() {
        showLoading(true);
        // The uninstall runs on a new thread with the application context, and the result is shown
        // on the UI thread through runOnUiThread; the loading view is hidden in both outcomes.
        new Thread(() -> {
            boolean success = CommonTools.uninstallMagicPlayer(getApplicationContext());
            runOnUiThread(() -> {
                showLoading(false);
                if (success) {
                    Toast.makeText(this, getString(R.string.uninstall_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.uninstall_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void onUninstallDisplayAdjustClick() {
        // The cancel button does nothing beyond closing the dialog.
        new AlertDialog.Builder(this)
                .setMessage("是否卸载DisplayAdjust?")
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                }).setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
            uninstallDisplayAdjust();
        }).show();
    }

    private void uninstallDisplayAdjust() {
        showLoading(true);
        // Same thread pattern as the player uninstall, but success leads to a reboot prompt
        // instead of a toast; the display-correction row stays visible until the screen is
        // reloaded.
        new Thread(() -> {
            boolean success = CommonTools.uninstallDisplayAdjust();
            runOnUiThread(() -> {
                showLoading(false);
                if (success) {
                    AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
                } else {
                    Toast.makeText(this, getString(R.string.uninstall_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
