/*
 * On its broadcast, computes the next boot time from the saved power on/off config and the current
 * time and, when that value is positive, sets a boot alarm through AlarmPowerOnTool.
 */
package cn.fenvinor.toolbox.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.tool.AlarmPowerOnTool;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.OnOffTimeHelper;

import java.util.Calendar;

public class ShutDownReceiver extends BroadcastReceiver {
    private static final String TAG = "ShutDownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        PowerOnOffConfig onOffConfig = ConfigSaveHelper.loadPowerOnOffConfig(context);
        Calendar now = Calendar.getInstance();
        int nextBootTime = OnOffTimeHelper.getNextBootTime(onOffConfig, now);
        // A result of zero or less is skipped, so no alarm is set; of the other outcomes, only
        // success is logged.
        if (nextBootTime > 0) {
            boolean isSuccess = AlarmPowerOnTool.setBootAlarmOrTimer(nextBootTime, 0, 0);
            if (isSuccess) {
                Log.d(TAG, "set boot timer success!");
            }
        }
    }
}
