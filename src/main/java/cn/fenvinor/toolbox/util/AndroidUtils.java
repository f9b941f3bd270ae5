/*
 * Static queries of Android system services and resources. Each one takes the caller's Context and
 * returns a value at once, and none keeps any state between calls.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.Locale;

public class AndroidUtils {

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static boolean isZh(Context context) {
        // Only the first locale in the configuration's list is checked, and only its language, so
        // any Chinese locale counts whatever its region.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }

    public static boolean isPackageInstall(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details. The only thing that matters is whether the lookup
            // throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The display's full size in pixels, system bars included.
     */
    public static Point getDeviceDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
