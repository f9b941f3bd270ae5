/*
 * Lists device repair tools and shows only those that fit the device type, Android version or an
 * existing boot animation file; if none of the counted tools applies, it shows a toast and
 * finishes. Most rows run one synchronous CommonTools or PlatformTool call on click and report the
 * result by toast or a reboot dialog. The disable-root row keeps mRootState and its label in step.
 * A PushAccountEvent subscription, registered in onCreate and unregistered in onDestroy, shows or
 * hides the push-account row.
 */
package cn.fenvinor.toolbox.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.model.event.PushAccountEvent;
import cn.fenvinor.toolbox.util.CommonTools;
import cn.fenvinor.toolbox.util.DataUtils;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.EventBusHelper;
import cn.fenvinor.toolbox.util.PlatformTool;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RepairToolsActivity extends AppCompatActivity {

  private static final String TAG = "RepairToolsActivity";

  private static final boolean SHOW_DISABLE_ROOT = true;

  private View mItemDisableRoot;
  private TextView mTvRootState;
  /**
   * Read once at start on devices other than M10, cleared after a successful disable, and checked
   * before the confirm dialog; on M10 it stays false.
   */
  private boolean mRootState;
  private View mLoadingView;
  private View mItemFixMacAddress;
  private View mItemResetScreenParams;
  private View mItemFixStartApp;
  private View mItemClearBootAnim;
  private View mItemFixLcdParamService;
  private View mItemFixBlueTooth;

  private View mItemPushAccount;
  private TextView mTvPushAccountDate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.repair_tools);
    setContentView(R.layout.activity_repair_tools);
    initView();
    initData();
    // Registered after initView, so an incoming event always finds the push-account views bound.
    EventBusHelper.register(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBusHelper.unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleMessage(PushAccountEvent event) {
    // Any state other than OPEN hides the row and clears the date.
    if (event.getState() == PushAccountEvent.OPEN) {
      mItemPushAccount.setVisibility(View.VISIBLE);
      mTvPushAccountDate.setText(event.getDate());
    } else {
      mItemPushAccount.setVisibility(View.GONE);
      mTvPushAccountDate.setText("");
    }
  }

  private void initView() {
    mLoadingView = findViewById(R.id.loading_view);
    mItemDisableRoot = findViewById(R.id.item_disable_root);
    mItemDisableRoot.setOnClickListener((view) -> onDisableRootClick());
    mTvRootState = findViewById(R.id.tv_root_state);
    mItemFixMacAddress = findViewById(R.id.item_fix_mac_address);
    // This row calls setRandomMacAddress directly, not onFixMacAddressClick, and initData never
    // hides or counts it.
    mItemFixMacAddress.setOnClickListener((view) -> setRandomMacAddress());
    mItemResetScreenParams = findViewById(R.id.item_reset_screen_params);
    mItemResetScreenParams.setOnClickListener((view) -> onResetScreenParamsClick());
    mItemFixStartApp = findViewById(R.id.item_fix_start_app);
    mItemFixStartApp.setOnClickListener((view) -> onFixStartAppClick());
    mItemClearBootAnim = findViewById(R.id.item_clear_boot_anim);
    mItemClearBootAnim.setOnClickListener((view) -> onClearBootAnimClick());
    mItemFixLcdParamService = findViewById(R.id.item_fix_lcd_param_service);
    mItemFixLcdParamService.setOnClickListener((view) -> onFixLcdParamServiceClick());
    mItemFixBlueTooth = findViewById(R.id.item_fix_bluetooth);
    mItemFixBlueTooth.setOnClickListener((view) -> onFixBlueToothClick());
    mItemPushAccount = findViewById(R.id.item_push_account);
    // The row only displays the date; clicking it does nothing.
    mItemPushAccount.setOnClickListener((view) -> {});
    mTvPushAccountDate = findViewById(R.id.tv_push_account_date);
  }

  private void initData() {
    // Counts only the tools shown below; the MAC and push-account rows are not counted. For
    // example, an M10 without a boot animation file hides root, the M20 and M30 tools and the
    // clear tool, so itemCount stays 0 and the activity finishes.
    int itemCount = 0;
    int deviceType = DeviceProperties.getDeviceType();

    // 显示或隐藏Disable Root工具
    if (deviceType != DeviceType.M10) {
      mRootState = CommonTools.isRootOn();
      updateRootStateText();
      itemCount++;
    } else {
      mItemDisableRoot.setVisibility(View.GONE);
    }

    // 显示或隐藏SetScreenParams工具，仅M20且Android 7.1显示
    if (deviceType == DeviceType.M20
        && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
      itemCount++;
      mItemResetScreenParams.setVisibility(View.VISIBLE);
    } else {
      mItemResetScreenParams.setVisibility(View.GONE);
    }

    // 显示或隐藏FixStartApp工具，仅M20显示
    if (deviceType == DeviceType.M20) {
      itemCount++;
      mItemFixStartApp.setVisibility(View.VISIBLE);
    } else {
      mItemFixStartApp.setVisibility(View.GONE);
    }

    // 显示或隐藏ClearBootAnim工具，仅boot_anim文件存在时显示
    if (CommonTools.isBootAnimExists()) {
      itemCount++;
      mItemClearBootAnim.setVisibility(View.VISIBLE);
    } else {
      mItemClearBootAnim.setVisibility(View.GONE);
    }

    // 显示或隐藏FixLcdParams工具，仅M30显示
    if (deviceType == DeviceType.M30) {
      itemCount++;
      mItemFixLcdParamService.setVisibility(View.VISIBLE);
    } else {
      mItemFixLcdParamService.setVisibility(View.GONE);
    }

    // 显示或隐藏FixBlueTooth工具，仅M20显示
    if (deviceType == DeviceType.M20) {
      itemCount++;
      mItemFixBlueTooth.setVisibility(View.VISIBLE);
    } else {
      mItemFixBlueTooth.setVisibility(View.GONE);
    }

    // 推送账号工具
    mItemPushAccount.setVisibility(isPushAccountEnable() ? View.VISIBLE : View.GONE);

    // 没有可用的工具时提示并退出
    if (itemCount == 0) {
      Toast.makeText(this, R.string.no_repair_tools, Toast.LENGTH_SHORT).show();
      // onCreate still goes on to register with EventBus after this; onDestroy unregisters as the
      // activity closes.
      finish();
    }
  }

  private void showLoading(boolean show) {
    mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void updateRootStateText() {
    if (mRootState) {
      mTvRootState.setText(getString(R.string.root_enabled));
    } else {
      mTvRootState.setText(getString(R.string.root_not_enabled_message));
    }
  }

  /**
   * 点击禁用ROOT，确认后执行。
   */
  private void onDisableRootClick() {
    // Two guards run before confirming: root must currently be on, and the API level must be at
    // least 24 (N).
    if (!mRootState) {
      Toast.makeText(this, getString(R.string.root_not_enabled),
          Toast.LENGTH_SHORT).show();
      return;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      Toast.makeText(this, getString(R.string.unsupported_system_version),
          Toast.LENGTH_SHORT).show();
      return;
    }

    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.confirm_disable_root_ota_message))
        .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
          Log.d(TAG, "cancel disable root.");
        })
        .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
          Log.d(TAG, "confirm disable root.");
          disableRoot();
        }).show();
  }

  private void disableRoot() {
    // Runs on the UI thread, unlike the threaded MAC fix below.
    boolean result = CommonTools.disableRoot();
    if (result) {
      // Only on success does the local state change; on failure the label still reads enabled.
      mRootState = false;
      updateRootStateText();
      Toast.makeText(this, getString(R.string.setup_success), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * 点击FixMacAddress
   */
  private void onFixMacAddressClick() {
    // The loading view shows while a worker thread runs the fix; the result returns via
    // runOnUiThread because views, toasts and dialogs must be touched on the main thread.
    showLoading(true);
    new Thread(() -> {
      boolean result = PlatformTool.fixMacAddress(getApplicationContext());
      runOnUiThread(() -> {
        showLoading(false);
        if (result) {
          AlertDialogs.showRebootDialog(this, getString(R.string.fix_success_reboot_now));
        } else {
          Toast.makeText(this, getString(R.string.fix_failed), Toast.LENGTH_SHORT).show();
        }
      });
    }).start();
  }

  /**
   * 将Mac地址改为随机值。
   */
  private void setRandomMacAddress() {
    // A new random address is made on each click and, on success, shown formatted in the toast.
    byte[] macAddress = DataUtils.generateRandomMac();
    boolean result = PlatformTool.writeMacFile(macAddress);
    if (result) {
      Toast.makeText(this, getString(R.string.setup_success) + " "
              + DataUtils.formatMacAddress(macAddress),
          Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 将Mac地址硬编码为88:10:36:40:66:39
   */
  private void setFixedMacAddress() {
    // Same flow as setRandomMacAddress with a constant address; 0x88 needs the (byte) cast because
    // 136 exceeds the byte maximum of 127.
    byte[] macAddress = {(byte) 0x88, 0x10, 0x36, 0x40, 0x66, 0x39};
    boolean result = PlatformTool.writeMacFile(macAddress);
    if (result) {
      Toast.makeText(this, getString(R.string.setup_success) + " "
              + DataUtils.formatMacAddress(macAddress),
          Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 重置屏参
   */
  private void onResetScreenParamsClick() {
    boolean result = PlatformTool.resetScreenParam();
    if (result) {
      Toast.makeText(this, R.string.setup_success, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 修复开机自启动
   */
  private void onFixStartAppClick() {
    boolean result = PlatformTool.fixStartApp(this);
    if (result) {
      Toast.makeText(this, R.string.fix_success, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, R.string.fix_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 清除开机动画
   */
  private void onClearBootAnimClick() {
    boolean result = CommonTools.clearBootAnim();
    if (result) {
      Toast.makeText(this, R.string.fix_success, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, R.string.fix_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 修复Lcd参数服务
   */
  private void onFixLcdParamServiceClick() {
    // Success leads to a reboot prompt, whereas the start-app and boot-animation fixes only show a
    // toast.
    boolean result = PlatformTool.fixLcdParamService(this);
    if (result) {
      AlertDialogs.showRebootDialog(this, getString(R.string.fix_success_reboot_now));
    } else {
      Toast.makeText(this, R.string.fix_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 修复蓝牙库
   */
  private void onFixBlueToothClick() {
    boolean result = PlatformTool.fixBlueToothLib(this);
    if (result) {
      AlertDialogs.showRebootDialog(this, getString(R.string.fix_success_reboot_now));
    } else {
      Toast.makeText(this, R.string.fix_failed, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean isPushAccountEnable() {
    // Returning false means the push-account row starts hidden and appears only when a
    // PushAccountEvent with OPEN arrives.
    return false;
  }
}
