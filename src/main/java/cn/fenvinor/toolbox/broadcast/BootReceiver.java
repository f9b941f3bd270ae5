/*
 * Runs when a broadcast arrives: it relaunches the apps whose package names are stored in the
 * "AutoStartList" preferences and, on products that support it, checks the MCU firmware on a
 * background thread. launchAutoStartApp first gathers launch intents and force-stops each listed
 * package. It then starts all gathered intents in one call, either at once or after the delay held
 * in the saved DelayStartModel. checkMcu polls the MCU status up to three times. It then either
 * shows a system dialog on the main thread or copies the update image from assets and runs the
 * update command as root.
 */
package cn.fenvinor.toolbox.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.model.DelayStartModel;
import cn.fenvinor.toolbox.model.McuDataModel;
import cn.fenvinor.toolbox.tool.LcdMcuManager;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.FileUtils;
import cn.fenvinor.toolbox.util.LogHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        // Any broadcast with an action is handled the same way; only a null action is ignored.
        if (null == action) {
            return;
        }
        Log.d(TAG, "onReceive: " + action);
        launchAutoStartApp(context);

        if (DeviceProperties.isSupportMCUCheck()) {//特殊产品开机时检测单片机
            checkMcu(context);
        }
    }

    private void launchAutoStartApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<Intent> intentList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getApplicationContext()
                .getSharedPreferences("AutoStartList", Context.MODE_PRIVATE);
        // The set holds package names; an empty or missing set leaves intentList empty, so nothing
        // is launched below.
        Set<String> packageSet = sharedPreferences.getStringSet("list", new HashSet<String>());
        if (packageSet == null || packageSet.size() <= 0) {
        } else {
            for (String packageName : packageSet) {
                // The launch intent is read before the force stop, so a package without a launcher
                // activity is still stopped but not relaunched.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intentList.add(intent);
                }
                killForceStopPackage(context, packageName);
            }
        }
        DelayStartModel delayStartModel = ConfigSaveHelper.loadDelayStartModel(context);
        if (delayStartModel != null) {
            boolean delayStart = delayStartModel.isDelayStart();
            int delayStartTime = delayStartModel.getDelayStartTime();
            Log.d(TAG, "onReceive: delayStart-->" + delayStart + " delayStartTime->" + delayStartTime + " intentList->" + intentList);
            if (delayStart) {
                // This Handler binds to the looper of the calling thread, which for onReceive is
                // the main thread. delayStartTime is in seconds, so 5 becomes 5000 ms, and the
                // 1000L keeps the product in long arithmetic.
                new Handler().postDelayed(() -> {
                    if (intentList.size() > 0) {
                        context.startActivities(intentList.toArray(new Intent[0]));
                    }
                }, delayStartTime * 1000L);
            } else {
                if (intentList.size() > 0) {
                    context.startActivities(intentList.toArray(new Intent[0]));
                }
            }
        } else {
            // Without a saved delay model the apps start at once, just as when delayStart is
            // false.
            if (intentList.size() > 0) {
                context.startActivities(intentList.toArray(new Intent[0]));
            }
        }
    }

    /**
     * 通过反射调用 ActivityManager.forceStopPackage 强制停止指定应用
     */
    private void killForceStopPackage(Context context, String targetAPKPackageName) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // forceStopPackage is looked up by reflection, and any failure is only printed, so the
            // boot flow carries on with the next package.
            Class<?> c = Class.forName("android.app.ActivityManager");
            Method m = c.getMethod("forceStopPackage", String.class);
            m.invoke(activityManager, targetAPKPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void checkMcu(final Context context) {
        new Thread(() -> {
            // result starts at -1, so -1 after the loop means no attempt returned a non-negative
            // status.
            int result = -1, attempts = 0;
            while (attempts < 3) {
                attempts += 1;
                result = LcdMcuManager.getInstance().i2cGetMcuStatus();
                if (result >= 0) {
                    break;
                }
            }
            // Dialogs must be shown on the main thread, so both failure paths post through this
            // main-looper handler.
            Handler handler = new Handler(Looper.getMainLooper());
            if (result == -1) {
                //提示单片机固件异常
                handler.post(() -> AlertDialogs.showSystemConfirmDialog(context, context.getString(R.string.mcu_firmware_abnormal_please_upgrade)));
            } else {
                // The status is split into nibbles: 0xb3 gives bootNow 0xb0 and model 0x03, which
                // leads to the update below, while 0xb0 gives model 0 and returns with no action.
                // Any other upper nibble does nothing.
                int bootNow = result & 0xF0;
                int model = result & 0x0F;
                Log.d(TAG, "checkMcu: boot= " + bootNow + " model= " + model);
                if (bootNow == 0xb0) {
                    if (model == 0x00) {
                        return;
                    }
                    String path = new File(context.getFilesDir(), LcdMcuManager.getUpdateImgFileName()).getAbsolutePath();
                    // The image is copied from assets into the app's files directory so the root
                    // command can read it by absolute path, which is appended directly to the
                    // update command.
                    boolean copied = FileUtils.copyAssets(context, LcdMcuManager.getUpdateImgFileName(), path);
                    if (copied) {
                        String command = LcdMcuManager.getUpdateCommand() + path;
                        CommandLine.ExecuteResult updateResult = CommandLine.executeSu(command);
                        Log.d(TAG, "updateMcuFirmware: +++ " + updateResult);
                    } else {
                        //提示单片机固件异常
                        handler.post(() -> AlertDialogs.showSystemConfirmDialog(context, context.getString(R.string.mcu_firmware_abnormal_please_upgrade)));
                    }
                }
            }
        }).start();
    }

    /**
     * Polls getMcuData up to three times and logs the register text on the first non-empty read;
     * three failed reads end silently.
     */
    private void checkMcuWhenPowerOnOff(final Context context) {
        new Thread(() -> {
            int attempts = 0;
            while (attempts < 3) {
                attempts += 1;
                McuDataModel mcuData = LcdMcuManager.getInstance().getMcuData();
                if (null != mcuData && !TextUtils.isEmpty(mcuData.getRegister())) {
                    LogHelper.print("checkMcuWhenPowerOnOff: success \n" + mcuData.getRegister());
                    break;
                }
            }
        }).start();
    }

}
