/*
 * Sets up process-wide state when the app starts. attachBaseContext stores the instance for
 * getApp, then onCreate logs the version, runs initialize and starts SettingService. initialize
 * configures the shared OkHttpUtils client, pushes the saved NTP host and flag into TimeManager,
 * and starts the telephone monitor service when it is enabled. It then loads the LcdMcuManager
 * config and applies the forced HDMI output property.
 */
package cn.fenvinor.toolbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.fenvinor.toolbox.model.TelephoneMonitorModel;
import cn.fenvinor.toolbox.tool.LcdMcuManager;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.LogHelper;
import cn.fenvinor.toolbox.util.SysPropUtils;
import cn.fenvinor.toolbox.util.XDns;
import cn.fenvinor.toolbox.util.time.TimeManager;

import com.lzy.okhttputils.OkHttpUtils;

import java.util.List;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static Application sApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The instance is stored before onCreate, so getApp already returns it to any code run
        // during onCreate; before this point it is null.
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppVersion returns null on failure, and the log then shows "null".
        LogHelper.print("App launched >>> " + getAppVersion());
        initialize();
        // SettingService is started only after initialize has applied the saved configuration.
        startService(new Intent(this, SettingService.class));
    }

    public String getAppVersion() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initialize() {
        initOkHttpDefaultDns();
        getTimeManagerConfig();
        getTelephoneMonitorConfig();
        LcdMcuManager.getInstance().initConfig(this);
        initHdmiEnforceOut();
    }

    private void initHdmiEnforceOut() {
        // Forcing the output runs only when the property is exactly "on"; the sysfs write needs
        // root through executeSu.
        String hdmi = SysPropUtils.getSystemProperty("persist.force.hdmiout");
        if ("on".equals(hdmi)) {
            CommandLine.executeSu("echo on >  sys/class/drm/card0-HDMI-A-1/status");
        }
    }

    private void initOkHttpDefaultDns() {
        //Initialize OkHttpUtils
        OkHttpUtils.init(this);
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        // The read, write and connect timeouts are each 60 seconds, and debug logging is off.
        okHttpUtils.debug("OkHttpUtils", false)
                .setConnectTimeout(60 * 1000)
                .setReadTimeOut(60 * 1000)
                .setWriteTimeOut(60 * 1000);

        // The custom DNS resolver is set on the shared client builder, so later requests through
        // OkHttpUtils use it.
        okHttpUtils.getOkHttpClientBuilder().dns(new XDns(10L));
    }

    private void getTimeManagerConfig() {
        String ntpHost = ConfigSaveHelper.getNtpTimeHost(this);
        boolean ntpTimeEnable = ConfigSaveHelper.isNtpTimeEnable(this);
        TimeManager timeManager = TimeManager.getInstance();
        timeManager.setNtpHost(ntpHost);
        timeManager.setNtpTimeEnable(ntpTimeEnable);
    }

    private void getTelephoneMonitorConfig() {
        TelephoneMonitorModel model = ConfigSaveHelper.loadTelephoneMonitor(this);
        // A missing saved model counts as enabled, so the monitor service starts on first run;
        // with a saved model it starts only when isOnMonitor is true.
        if (model == null) {
            Intent intent = new Intent(MyApplication.this, TelePhoneMonitorService.class);
            startService(intent);
        } else {
            if (model.isOnMonitor()) {
                Intent intent = new Intent(MyApplication.this, TelePhoneMonitorService.class);
                startService(intent);
            }
        }
    }

    private void addDefaultWifiConfig(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
            Log.d(TAG, "configured networks: " + (configuredNetworks == null ? -1 : configuredNetworks.size()));
            // A network is added only when the configured list is non-null and empty; a null list
            // is logged as -1 and nothing is added.
            if (configuredNetworks != null && configuredNetworks.isEmpty()) {
                WifiConfiguration config = new WifiConfiguration();

                config.SSID = "\"GJ12345678\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // A 64-digit hex key is set as a raw PSK, and anything else is treated as a
                // passphrase that WifiConfiguration requires wrapped in double quotes.
                if ("WIFI_PASSWORD_PLACEHOLDER".matches("[0-9A-Fa-f]{64}")) {
                    config.preSharedKey = "WIFI_PASSWORD_PLACEHOLDER";
                } else {
                    config.preSharedKey = '"' + "WIFI_PASSWORD_PLACEHOLDER" + '"';
                }

                int id = wm.addNetwork(config);
                // Passing false to enableNetwork leaves the other saved networks enabled.
                wm.enableNetwork(id, false);
                Log.d(TAG, "addDefaultWifiConfig: GJ12345678");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the instance stored in attachBaseContext, or null if it has not run yet.
     */
    public static Application getApp() {
        return sApplication;
    }
}
