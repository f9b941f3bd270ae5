package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.fenvinor.toolbox.activity.TelePhoneMonitorActivity;
import cn.fenvinor.toolbox.model.TelephoneMonitorModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The 4G link monitor: its screen, the service and TelephonyMonitor's loop. The board's
 * /system/bin/ping is not on this machine, so every ping of the loop fails here.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class TelephoneMonitorTest {

    private static void fill(TelePhoneMonitorActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static List<String> monitorLog() {
        return ShadowLog.getLogsForTag("ToolBox").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static boolean waitForLog(String text, long timeoutMs) throws InterruptedException {
        return waitForLog(text, 1, timeoutMs);
    }

    private static boolean waitForLog(String text, int times, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (monitorLog().stream().filter(l -> l.contains(text)).count() >= times) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The monitor loops running in this app's class loader.
     */
    private static long monitorLoops() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("TelephonyMonitor")
                && t.getContextClassLoader() == TelephoneMonitorTest.class.getClassLoader()).count();
    }

    @Test
    public void monitorRunsWithTheSavedValuesResetsTheModuleAndStops() throws Exception {
        Board.setUp(null);
        // the board's 4G module is up
        ShadowSystemProperties.override("hd.telephone.module.enable", "1");
        Application app = Board.app();
        shadowOf(app).clearStartedServices();

        TelePhoneMonitorActivity screen = Ui.open(TelePhoneMonitorActivity.class);
        Ui.click(screen, R.id.btn_save);
        assertEquals(screen.getString(R.string.edt_content_empty), Ui.toast());
        Ui.click(screen, R.id.monitor_switch);
        fill(screen, R.id.edt_ping_address, "127.0.0.1");
        fill(screen, R.id.edt_ping_number, "2");
        fill(screen, R.id.edt_loop_time, "1");
        fill(screen, R.id.edt_reset_limit, "2");
        Ui.click(screen, R.id.btn_save);
        TelephoneMonitorModel saved = ConfigSaveHelper.loadTelephoneMonitor(app);
        assertTrue(saved.isOnMonitor());
        assertEquals("127.0.0.1", saved.getMonitorAddress());
        assertEquals(TelePhoneMonitorService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Board.startRequestedServices(app);

        // with mobile data off the checks are skipped: no ping, no reset
        assertTrue(waitForLog("mobile data not enabled.", 3, 10000));
        assertFalse(monitorLog().stream().anyMatch(l -> l.contains("ping 127.0.0.1")));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        assertTrue("no ping of this machine", waitForLog("ping 127.0.0.1, ping number: 2", 10000));
        assertTrue("module not reset", Board.waitForSu("/system/bin/usbid", 10000));
        // a copy: the monitor loop goes on sending broadcasts meanwhile
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        assertTrue(sent.stream().anyMatch(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction()) && i.getBooleanExtra("state", false)));

        // after the screen closed, the minute tick keeps the service going while monitoring is on
        Ui.close(screen);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Ui.idle();
        assertEquals(TelePhoneMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // saved off: the loop ends
        long running = monitorLoops();
        toggle(null);
        assertFalse(ConfigSaveHelper.loadTelephoneMonitor(app).isOnMonitor());
        Thread.sleep(300);
        int resets = count("/system/bin/usbid");
        Thread.sleep(300);
        assertEquals("the monitor still runs", resets, count("/system/bin/usbid"));
        assertEquals(running - 1, monitorLoops());

        // on with a 50-minute loop (3 s here), then off and on again while it sleeps: that loop
        // ends and one goes on
        toggle("3000");
        Board.startRequestedServices(app);
        toggle(null);
        toggle(null);
        Board.startRequestedServices(app);
        Thread.sleep(4000);
        assertEquals("two monitor loops run", running, monitorLoops());
    }

    /**
     * Flips the monitor switch on the screen, with the loop time if given, and saves.
     */
    private static void toggle(String loopTime) {
        TelePhoneMonitorActivity screen = Ui.open(TelePhoneMonitorActivity.class);
        if (loopTime != null) fill(screen, R.id.edt_loop_time, loopTime);
        Ui.click(screen, R.id.monitor_switch);
        Ui.click(screen, R.id.btn_save);
        Ui.close(screen);
    }

    private static int count(String line) throws Exception {
        return (int) Board.suLog().stream().filter(line::equals).count();
    }
}
