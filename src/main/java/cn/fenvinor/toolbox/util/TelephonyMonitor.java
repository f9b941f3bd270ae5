/*
 * Runs one background thread that periodically checks mobile connectivity and tries to recover it.
 * Each cycle sleeps for the configured delay. The cycle is skipped unless mobile data is on, the
 * 4G module's device nodes are found, and the active network is mobile or absent. A connected
 * mobile network is pinged against a host list; on failure airplane mode is switched on and off
 * before a retry. Consecutive failures are counted and passed to restartModule, which resets the
 * module as root once the count reaches the configured threshold. Settings come from
 * ConfigSaveHelper and are reloaded each time the thread starts.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.fenvinor.toolbox.MyApplication;
import cn.fenvinor.toolbox.model.TelephoneMonitorModel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class TelephonyMonitor {
    private static final String TAG = "TelephonyMonitor";
    /**
     * System property used as a cache. Once the module's device nodes are found it is set to "1",
     * and later checks skip detection while it reads "1".
     */
    private static final String MODULE_ENABLE_PROP = "hd.telephone.module.enable";

    /**
     * Device node paths for the detected module. initModuleType fills this list and it is never
     * cleared, so detection runs only until it first succeeds.
     */
    private final List<String> mDeviceList = new ArrayList<>();
    /**
     * The thread that owns the loop. The loop exits once it no longer equals this field, which is
     * how start() and stop() retire an older thread; volatile so the change is seen across
     * threads.
     */
    private volatile Thread mMonitorThread;
    private List<String> mHostList;
    private String mMonitorAddress;
    private int mMonitorNumber;
    private int mMonitorDelayTime;
    /**
     * Loop condition, volatile so a stop() call from another thread is seen. loadConfig overwrites
     * it, so a thread started after stop() keeps running if the saved setting is on.
     */
    private volatile boolean isMonitor;
    private int mMonitorResetNumber;
    // 是否为国外版本
    private final boolean GMS_FLAG = isGmsFlag();

    private static TelephonyMonitor sInstance;

    public static TelephonyMonitor getInstance() {
        if (sInstance == null) {
            synchronized (TelephonyMonitor.class) {
                if (sInstance == null) {
                    sInstance = new TelephonyMonitor();
                }
            }
        }
        return sInstance;
    }

    /**
     * Field initializers, including GMS_FLAG, run before this body, so the host list built inside
     * loadConfig sees the final flag value.
     */
    private TelephonyMonitor() {
        loadConfig();
    }

    /**
     * True only when the property is present and tryParseInt returns 0 for it; a missing property
     * gives false.
     */
    private boolean isGmsFlag() {
        String value = SysPropUtils.getSystemProperty("ro.vendor.domestic_server_address");
        return (value != null) && (PlatformTool.tryParseInt(value, 1) == 0);
    }

    /**
     * A saved model without a version is treated as absent, so the defaults are used and written
     * back.
     */
    private void loadConfig() {
        TelephoneMonitorModel model = ConfigSaveHelper.loadTelephoneMonitor(MyApplication.getApp());
        if (model != null && model.getVersion() == null) {
            model = null;
        }
        if (model == null) {
            isMonitor = true;
            mMonitorAddress = "223.5.5.5";
            mMonitorNumber = 1;
            mMonitorDelayTime = 5 * 60 * 1000;
            mMonitorResetNumber = 3;
            // The model keeps the delay in seconds while mMonitorDelayTime holds milliseconds: the
            // default 300000 ms is saved as 300, and a saved 120 loads as 120000.
            ConfigSaveHelper.saveTelephoneMonitor(MyApplication.getApp(), new TelephoneMonitorModel(true,
                    mMonitorAddress, mMonitorNumber, mMonitorDelayTime / 1000, mMonitorResetNumber, 1));
        } else {
            isMonitor = model.isOnMonitor();
            mMonitorAddress = model.getMonitorAddress();
            mMonitorNumber = model.getMonitorNumber();
            mMonitorDelayTime = model.getMonitorDelayTime() * 1000;
            mMonitorResetNumber = model.getMonitorResetNumber();
        }
        addOtherPingAddress();
    }

    /**
     * The list is rebuilt from scratch on each call, and the configured address is always first,
     * so it is pinged before the fixed hosts chosen by GMS_FLAG.
     */
    private void addOtherPingAddress() {
        mHostList = new ArrayList<>();
        mHostList.add(mMonitorAddress);
        if (GMS_FLAG) {
            mHostList.add("8.8.8.8");
            mHostList.add("1.1.1.1");
            mHostList.add("9.9.9.9");
            mHostList.add("203.0.113.45");
        } else {
            mHostList.add("223.5.5.5");
            mHostList.add("180.76.76.76");
            mHostList.add("1.2.4.8");
            mHostList.add("vendor.example");
        }
    }

    /**
     * Runs lsusb as root and fills mDeviceList from the first id string found, checked in the
     * order below. An unrecognised device still gets /dev/ttyUSB0 and counts as success. It
     * returns false, leaving the list empty for a retry next cycle, only when the exit code is
     * non-zero or the output is null.
     */
    private boolean initModuleType() {
        // Detection already succeeded once, so the cached list is reused.
        if (!mDeviceList.isEmpty()) return true;
        CommandLine.ExecuteResult ret = CommandLine.executeSu("lsusb");
        Log.d(TAG, "initModuleType: lsusb\n"+ ret);
        if (ret.exitCode == 0 && ret.output != null) {
            if (ret.output.contains("2c7c:0125")) {
                Log.d(TAG, "initModuleType >>>>> 2c7c:0125 (0,1,2,3)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
                mDeviceList.add("/dev/ttyUSB2");
                mDeviceList.add("/dev/ttyUSB3");
            } else if (ret.output.contains("2c7c:6005")) {
                Log.d(TAG, "initModuleType >>>>> 2c7c:6005 (0,1,2)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
                mDeviceList.add("/dev/ttyUSB2");
            } else if (ret.output.contains("2c7c:6026")) {
                Log.d(TAG, "initModuleType >>>>> 2c7c:6026 (0,1,2)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
                mDeviceList.add("/dev/ttyUSB2");
            } else if (ret.output.contains("1286:4e3c")) {
                Log.d(TAG, "initModuleType >>>>> 1286:4e3c (0,1,2)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
                mDeviceList.add("/dev/ttyUSB2");
            } else if (ret.output.contains("05c6:9025")) {
                Log.d(TAG, "initModuleType >>>>> 05c6:9025 (0,1)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
            } else if (ret.output.contains("05c6:9125")) {
                Log.d(TAG, "initModuleType >>>>> 05c6:9125 (0,1,2)");
                mDeviceList.add("/dev/ttyUSB0");
                mDeviceList.add("/dev/ttyUSB1");
                mDeviceList.add("/dev/ttyUSB2");
            } else {
                // 不知道的模块兼容1个设备文件。
                Log.d(TAG, "initModuleType >>>>> unknown type!");
                mDeviceList.add("/dev/ttyUSB0");
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing on devices without telephony support. A new thread is made only when none is
     * alive, so repeated calls don't start a second loop.
     */
    public void start() {
        if (!DeviceProperties.isSupportTelephony()) {
            return;
        }
        if (mMonitorThread == null || !mMonitorThread.isAlive()) {
            LogHelper.print("start monitor thread..");
            mMonitorThread = new Thread(() -> TelephonyMonitor.this.doInBackground());
            mMonitorThread.setName("TelephonyMonitor");
            mMonitorThread.start();
        }
    }

    /**
     * Only clears the flag and drops the thread; it leaves the loop after its current sleep and
     * check finish, even when start() has begun a new thread meanwhile.
     */
    public void stop() {
        if (mMonitorThread != null) {
            isMonitor = false;
            mMonitorThread = null;
            LogHelper.print("stop monitor thread..");
        }
    }

    private void doInBackground() {
        LogHelper.print("Telephony monitor thread started!");
        // Reloads the config so changes saved since construction take effect; this also resets
        // isMonitor from the saved value.
        loadConfig();
        TelephonyManager tp = (TelephonyManager) MyApplication.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        LogHelper.print("monitoring status: " + isMonitor);
        // Counts consecutive failing cycles. Only a successful ping resets it, and skipped cycles
        // leave it unchanged. With the default threshold of 3, the third failing cycle in a row
        // restarts the module, and every further failing cycle does so again.
        int resetModuleCount = 0;
        while (isMonitor && mMonitorThread == Thread.currentThread()) {
            LogHelper.print("monitoring delay time: " + mMonitorDelayTime);
            // The sleep comes first, so the first check happens only after one full delay (300000
            // ms by default).
            SystemClock.sleep(mMonitorDelayTime);
            LogHelper.print("check mobile network..");
            Log.d(TAG, "check mobile network..");

            // check whether mobile data is enabled; a cycle with it disabled is skipped.
            if (!isMobileDataEnabled()) {
                LogHelper.print("mobile data not enabled.");
                Log.d(TAG, "mobile data not enabled.");
                continue;
            }

            // 确保4G模块存在
            if (!check4GModuleExist()) {
                continue;
            }

            // make sure using mobile data network, skip other network.
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null active network enters this branch and is treated as a disconnected mobile
            // link, counting as a failure. Wi-Fi or any other active network skips the cycle
            // without touching the count.
            if ((info == null) || (info.getType() == ConnectivityManager.TYPE_MOBILE)) {
                if ((info != null) && info.isConnected()) {
                    if (!pingCheckNetworkAvailable()) {
                        LogHelper.print("network not available!");
                        // Switching airplane mode on and back off is the first recovery step. The
                        // off step runs only if the setting reads as on, and the network is pinged
                        // again straight after.
                        toggleAirplaneMode(true);
                        if (isAirplaneModeOn()) {
                            toggleAirplaneMode(false);
                        }
                        if (pingCheckNetworkAvailable()) {
                            LogHelper.print("reconnection network is normal");
                        } else {
                            LogHelper.print("reconnection network not available!");
                            // The pre-increment passes the new failure count, so restartModule
                            // sees 1 on the first failure.
                            restartModule(++resetModuleCount);
                        }
                    } else {
                        LogHelper.print("network is normal");
                        resetModuleCount = 0;
                    }
                } else {
                    LogHelper.print("mobile network not connected: " + info);
                    restartModule(++resetModuleCount);
                }
            } else {
                LogHelper.print("not using mobile network: " + info.getType());
                Log.d(TAG, "not using mobile network: " + info.getType());
            }
        }
    }

    private boolean isMobileDataEnabled() {
        return MobileDataUtils.getMobileDataEnabled(MyApplication.getApp());
    }

    /**
     * 处理4G模块问题
     */
    private boolean check4GModuleExist() {
        String moduleState = SysPropUtils.getSystemProperty(MODULE_ENABLE_PROP);
        if (!"1".equals(moduleState)) {
            if (!initModuleType()) {
                LogHelper.print("unconfirmed module type.");
                return false;
            }
            // Only the first device node has to exist; a partial set still passes because
            // checkDeviceExists counts nodes up to the first missing one.
            int count = checkDeviceExists();
            if (count == 0) {
                LogHelper.print("device does not exist.");
                return false;
            }
            // Caches success so later cycles skip lsusb and the file checks.
            SysPropUtils.setSystemProperty(MODULE_ENABLE_PROP, "1");
        }
        return true;
    }

    /**
     * Returns how many leading entries exist, stopping at the first missing path. With ttyUSB0 to
     * ttyUSB3 and ttyUSB2 missing it returns 2; an empty list returns 0.
     */
    private int checkDeviceExists() {
        int count = 0;
        for (String fileName : mDeviceList) {
            File f = new File(fileName);
            if (!f.exists()) {
                LogHelper.print("device not exists: " + fileName);
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * Tries each host in order with InetAddress.isReachable and a 30000 ms timeout, returning true
     * at the first reachable one. A null list or no reachable host gives false.
     */
    private boolean checkNetworkAvailable() {
        if (mHostList != null) {
            for (String host : mHostList) {
                if (pingHostAvailable(host, 30 * 1000)) return true;
            }
        }
        return false;
    }

    /**
     * Any IOException, including a failed name lookup (UnknownHostException), is logged and
     * reported as unreachable.
     */
    private boolean pingHostAvailable(String host, int timeOut) {
        try {
            Log.d(TAG, "pingHostAvailable: host "+ host);
            return InetAddress.getByName(host).isReachable(timeOut);
        } catch (IOException ex) {
            LogHelper.print(ex.getMessage());
        }
        return false;
    }

    /**
     * Pings hosts in list order with mMonitorNumber packets each and a timeout argument of 30 *
     * 1000, stopping at the first host with any reply. One reply from any host is enough, while a
     * total outage costs a ping to every host in the list.
     */
    private boolean pingCheckNetworkAvailable() {
        if (mHostList != null) {
            for (String host : mHostList) {
                PingResult ret = PingUtils.ping(mMonitorNumber, 30 * 1000, host);
                LogHelper.print("ping " + host + ", ping number: " + mMonitorNumber + ", result: " + ret.getReceived());
                if (ret.getReceived() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pings only the configured address, passing mMonitorDelayTime as the timeout argument;
     * returns true if at least one reply arrives.
     */
    private boolean isNetworkAvailable() {
        PingResult ret = PingUtils.ping(mMonitorNumber, mMonitorDelayTime, mMonitorAddress);
        LogHelper.print("ping " + mMonitorAddress + ", "
                + "ping number: " + mMonitorNumber + ", "
                + "delay time: " + mMonitorDelayTime);
        return ret.getReceived() > 0;
    }

    /**
     * Stores the new airplane mode in global settings, then broadcasts
     * ACTION_AIRPLANE_MODE_CHANGED with the "state" extra so receivers of that action learn the
     * new state.
     */
    public void toggleAirplaneMode(boolean setAirPlane) {
        Settings.Global.putInt(MyApplication.getApp().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                setAirPlane ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", setAirPlane);
        MyApplication.getApp().sendBroadcast(intent);
    }

    /**
     * Reads the stored setting, treating a missing value as off.
     */
    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(MyApplication.getApp().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Calls setDataEnabled(boolean) through reflection on the manager's runtime class. Any failure
     * is only logged, with an InvocationTargetException unwrapped to show what the called method
     * threw.
     */
    private void setMobileDataState(boolean isEnable) {
        Log.d(TAG, "setMobileDataState: isEnable->" +isEnable );
        TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method setDataState = telephonyManager.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            if (null != setDataState) {
                setDataState.invoke(telephonyManager, isEnable);
            }
        } catch (Exception e) {
            Throwable cause = (e instanceof InvocationTargetException) ? ((InvocationTargetException) e).getTargetException() : e;
            Log.d(TAG, "setMobileDataState Error setting" + cause + telephonyManager);
        }
    }

    /**
     * Uses the same reflection approach with getDataEnabled() and returns false whenever the call
     * fails, so false can mean either disabled or unknown.
     */
    public boolean getMobileDataState() {
        Log.d(TAG, "getMobileDataState: ");
        TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getDataState = telephonyManager.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getDataState) {
                return (boolean) getDataState.invoke(telephonyManager);
            }
        } catch (Exception e) {
            Throwable cause = (e instanceof InvocationTargetException) ? ((InvocationTargetException) e).getTargetException() : e;
            Log.d(TAG, "getMobileDataState Error getting" + cause + telephonyManager);
        }
        return false;
    }

    /**
     * Does nothing until resetModuleCount reaches mMonitorResetNumber. It then runs, as root, the
     * power-control tool if its file exists, otherwise /system/bin/usbid. Exceptions are logged
     * and swallowed so the monitor loop keeps running.
     */
    private void restartModule(int resetModuleCount) {
        if (resetModuleCount >= mMonitorResetNumber) {
            try {
                LogHelper.print("restart telephony module:");
                CommandLine.ExecuteResult ret;
                File file = new File("/system/bin/hd-power-ctrl");
                if (file.exists()) {
                    ret = CommandLine.executeSu("./system/bin/hd-power-ctrl --name 4g --reset 20000");
                    LogHelper.print("restartModule: exec command : hd-power-ctrl --name 4g --reset 20000");
                } else {
                    ret = CommandLine.executeSu("/system/bin/usbid");
                    LogHelper.print("restartModule: exec command : /system/bin/usbid");
                }
                LogHelper.print("restartModule: exec result: "+ ret);
            } catch (Exception ex) {
                LogHelper.print("restartModule: " +ex.getMessage());
            }
        }
    }
}
