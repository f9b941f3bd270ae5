/*
 * Exercises the auto-start, white-list, low-memory white-list and app-starter-lock screens over
 * four fake packages. setUp registers the packages in the shadow package manager, each with a
 * label taken from its last name part and a launcher activity, so each screen lists rows named
 * alpha, beta, gamma and delta. tapApp, row and status find a row by that label in
 * recycler_view_list and read its status text. The tests then check the files the screens write
 * under getFilesDir, the su command log, and the activities started after the boot broadcast.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.activity.AppStarterLockActivity;
import cn.fenvinor.toolbox.activity.AutoStartActivity;
import cn.fenvinor.toolbox.activity.LowMemWhiteListActivity;
import cn.fenvinor.toolbox.activity.WhiteListActivity;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Auto-start at boot, the white lists and the app starter lock.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class AppListsTest {
    /**
     * The last part of each package name becomes its row label; for example, com.demo.alpha shows
     * as alpha.
     */
    private static final String[] APPS = {"com.demo.alpha", "com.demo.beta", "com.demo.gamma", "com.demo.delta"};
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Board.setUp(null);
        mApp = Board.app();
        // Packages are added after the application exists but before any screen opens, so every
        // screen sees all four.
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        for (String pkg : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The label is the text after the last dot, which is what row() matches.
            info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            pm.installPackage(info);
            // Each package gets a main activity with a MAIN/LAUNCHER filter, as a launchable app
            // has.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
        }
    }

    /**
     * Taps an app's row, a second after the last tap (the lists drop double taps).
     */
    static void tapApp(Activity screen, String label) {
        // On the test's main thread, BoardClock only moves the clock on by 1 s and does not block.
        SystemClock.sleep(1000);
        row(screen, label).performClick();
        Ui.idle();
    }

    /**
     * Scans every row the adapter holds for a text_auto_start equal to label, and fails the test
     * if none matches.
     */
    static View row(Activity screen, String label) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Ui.listItem(list, i);
            if (label.equals(((TextView) row.findViewById(R.id.text_auto_start)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Returns the status text of the labelled row, which the tests compare with the auto_start_on
     * and auto_start_off strings.
     */
    static String status(Activity screen, String label) {
        return ((TextView) row(screen, label).findViewById(R.id.status_auto_start)).getText().toString();
    }

    @Test
    public void autoStartAppsStartAtBootAfterTheDelay() throws Exception {
        AutoStartActivity screen = Ui.open(AutoStartActivity.class);
        tapApp(screen, "alpha");
        tapApp(screen, "beta");
        assertEquals(screen.getString(R.string.auto_start_on), status(screen, "alpha"));
        Ui.click(screen, R.id.btn_save);
        assertEquals(screen.getString(R.string.save_success), Ui.toast());
        // Saving with the delay switch untouched leaves delay start off and the delay at 0.
        assertFalse(ConfigSaveHelper.loadDelayStartModel(mApp).isDelayStart());
        assertEquals(0, ConfigSaveHelper.loadDelayStartModel(mApp).getDelayStartTime());
        // a cleared field saves 0 s too
        ((EditText) screen.findViewById(R.id.edt_delay_time)).setText("");
        Ui.click(screen, R.id.btn_save);
        assertEquals(0, ConfigSaveHelper.loadDelayStartModel(mApp).getDelayStartTime());
        // The delay switch is turned on before 5 is typed and saved.
        Ui.click(screen, R.id.delay_switch);
        ((EditText) screen.findViewById(R.id.edt_delay_time)).setText("5");
        Ui.click(screen, R.id.btn_save);
        assertEquals(5, ConfigSaveHelper.loadDelayStartModel(mApp).getDelayStartTime());

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        // Nothing has started right after the boot broadcast, because the starts wait out the
        // delay.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        // Moving the main looper 5 s forward reaches the saved 5 s delay.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        String first = shadowOf(mApp).getNextStartedActivity().getPackage();
        String second = shadowOf(mApp).getNextStartedActivity().getPackage();
        // The two starts may come in either order, so only the set of packages is compared.
        assertTrue(java.util.Arrays.asList(first, second).containsAll(java.util.Arrays.asList("com.demo.alpha", "com.demo.beta")));

        // Clear all turns the rows back to off.
        Ui.click(screen, R.id.btn_clear_all);
        assertEquals(screen.getString(R.string.auto_start_off), status(screen, "alpha"));
    }

    @Test
    public void whiteListIsWrittenAndCleared() throws Exception {
        WhiteListActivity screen = Ui.open(WhiteListActivity.class);
        tapApp(screen, "alpha");
        tapApp(screen, "beta");
        // The list is written one package per line in tap order, each line ending in a newline.
        File written = new File(screen.getFilesDir(), "whiteListToolBox.conf");
        assertEquals("com.demo.alpha\ncom.demo.beta\n", new String(Files.readAllBytes(written.toPath())));
        // su then copies the file to /hddata.
        assertTrue(Board.suLog().contains("cp " + written.getAbsolutePath() + " /hddata/whiteListToolBox.conf"));
        // the copy this app can't read is made readable, not writable, for all
        assertTrue(Board.suLog().contains("chmod 644 /hddata/whiteListToolBox.conf"));
        // A dialog is left showing after the write.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        Ui.click(screen, R.id.btn_clear_all);
        assertEquals(screen.getString(R.string.auto_start_off), status(screen, "alpha"));
        tapApp(screen, "gamma");
        // After the clear, gamma is the only package in the file.
        assertEquals("com.demo.gamma\n", new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void lowMemoryWhiteListTakesAtMostThree() throws Exception {
        LowMemWhiteListActivity screen = Ui.open(LowMemWhiteListActivity.class);
        // This screen uses the same list layout and sets its own title.
        assertEquals(screen.getString(R.string.lmkd_white_list_settings), Ui.text(screen, R.id.title_text_view));
        for (String app : new String[]{"alpha", "beta", "gamma"}) tapApp(screen, app);
        // A fourth pick after three shows the limit toast.
        tapApp(screen, "delta");
        assertEquals(screen.getString(R.string.max_setting_count_limit_3), Ui.toast());
        assertEquals(screen.getString(R.string.auto_start_off), status(screen, "delta"));
        // The refused pick never reaches su.
        assertFalse(Board.suLog().stream().anyMatch(l -> l.contains("delta")));
        // The low-memory list ends up at /hddata/lmkd_whitelist.
        assertTrue(Board.suLog().contains("chmod 644 /hddata/lmkd_whitelist"));
    }

    @Test
    public void appStarterLockWritesItsList() throws Exception {
        AppStarterLockActivity screen = Ui.open(AppStarterLockActivity.class);
        tapApp(screen, "beta");
        File written = new File(screen.getFilesDir(), "appStartToolBox.conf");
        assertEquals("com.demo.beta\n", new String(Files.readAllBytes(written.toPath())));
        // The target folder is created before the copy and the chmod.
        assertTrue(Board.suLog().contains("mkdir -p /data/fenvinor/"));
        assertTrue(Board.suLog().contains("cp " + written.getAbsolutePath() + " /data/fenvinor/appStartToolBox.conf"));
        assertTrue(Board.suLog().contains("chmod 644 /data/fenvinor/appStartToolBox.conf"));
        assertEquals(screen.getString(R.string.auto_start_on), status(screen, "beta"));
    }
}
