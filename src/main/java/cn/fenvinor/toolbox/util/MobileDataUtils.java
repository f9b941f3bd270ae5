/*
 * Switches mobile data on or off and reads its state by calling framework methods through
 * reflection, so they are looked up by name at run time. Below API 21 the switch goes through
 * ConnectivityManager, and from API 21 on it goes through TelephonyManager. Every reflective
 * failure is caught and printed, so neither method throws, and a failed read returns false.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class MobileDataUtils {

    private static final String TAG = "MobileDataUtils";

    public static void setMobileDataEnabled(Context context, boolean enable) {
        Log.d(TAG, "setMobileDataEnabled: " + enable);
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getMethod finds only public methods, including inherited ones, on the service's
                // runtime class.
                Method method = conMgr.getClass().getMethod("setMobileDataEnabled", boolean.class);
                method.invoke(conMgr, enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeclaredMethod searches only the runtime class itself and not its
                // superclasses, and setAccessible is not called before invoke.
                Method method = tMgr.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
                method.invoke(tMgr, enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean getMobileDataEnabled(Context context) {

        // This stays false when any reflective step fails, so false means either disabled or
        // unknown.
        boolean value = false;
        try {
            // The read always goes through ConnectivityManager, on every API level, unlike the
            // setter.
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = conMgr.getClass().getMethod("getMobileDataEnabled");
            value = (Boolean) method.invoke(conMgr);

            Log.d(TAG, "getMobileDataEnabled: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
