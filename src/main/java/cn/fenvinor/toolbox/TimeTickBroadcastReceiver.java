/*
 * About once a minute, on the system's time tick, reloads the saved 4G monitor settings and
 * restarts TelePhoneMonitorService unless monitoring is saved as off. With no saved settings the
 * service is started too.
 */
package cn.fenvinor.toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.fenvinor.toolbox.model.TelephoneMonitorModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;

/**
 * On every ACTION_TIME_TICK, starts TelePhoneMonitorService again while monitoring is on, so the
 * monitor keeps going.
 */
public class TimeTickBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            return;
        }
        TelephoneMonitorModel model = ConfigSaveHelper.loadTelephoneMonitor(context);
        if (model == null || model.isOnMonitor()) {
            context.startService(new Intent(context, TelePhoneMonitorService.class));
        }
    }
}
