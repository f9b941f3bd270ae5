package cn.fenvinor.toolbox;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock for the app's background loops (SettingService, TelephonyMonitor): a
 * SystemClock.sleep off the main thread advances Robolectric's clock by the time asked and blocks
 * for a thousandth of it, so the loops run at a thousand times the real pace instead of spinning.
 * As on Android, an interrupt does not end the sleep with an exception: the thread's interrupt
 * flag is set again for the caller to see.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BoardClock extends ShadowPausedSystemClock {
    public static final int SPEED = 1000;

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(Math.max(1, millis / SPEED));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
