package cn.fenvinor.toolbox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.fenvinor.toolbox.util.TelephonyMonitor;

/**
 * Keeps the 4G link monitor (TelephonyMonitor) running; started by MyApplication, the 4G monitor
 * screen and TimeTickBroadcastReceiver.
 */
public class TelePhoneMonitorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelephonyMonitor.getInstance().start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
