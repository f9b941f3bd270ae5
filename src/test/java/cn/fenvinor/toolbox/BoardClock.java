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
 * Interrupting such a sleep (SettingService.onDestroy) ends the thread, so a test leaves no loop
 * running behind it.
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
                throw new ThreadDeath();
            }
        }
        ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
