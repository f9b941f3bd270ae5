/*
 * Opens each settings screen on a board model chosen through start(), clicks its rows and picks
 * menu items. The tests then check the system properties, preferences, su commands, toasts and
 * files that the screens leave behind. Gallery is registered under the media authority to answer
 * the boot-logo screen's image picks. The logcat test reads saved file paths back from toasts
 * through savedPath. The NTP test runs a UDP socket on the loopback address that answers the
 * board's time request.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import cn.fenvinor.toolbox.activity.BootLogoActivity;
import cn.fenvinor.toolbox.activity.MoreSettingActivity;
import cn.fenvinor.toolbox.activity.NtpSchoolHoursActivity;
import cn.fenvinor.toolbox.activity.RotationSettingsActivity;
import cn.fenvinor.toolbox.activity.SaveLogcatInfoActivity;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.SysPropUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * Rotation, more settings, boot logo, save logs and NTP time.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class SettingsScreensTest {

    /**
     * Board.setUp runs before Board.app, with the model string passed as given; tests that need no
     * particular model pass null.
     */
    private static Application start(String model) throws Exception {
        Board.setUp(model);
        return Board.app();
    }

    @Test
    public void rotationsAreWrittenAndShown() throws Exception {
        start("40S");
        RotationSettingsActivity screen = Ui.open(RotationSettingsActivity.class);
        Ui.click(screen, R.id.item_screen_rotation);
        // Menu item 1 writes "90" to persist.sys.rotation and shows it in the row.
        Ui.pickMenuItem(screen, 1);
        assertEquals("90", SysPropUtils.getSystemProperty("persist.sys.rotation"));
        assertEquals("90", Ui.text(screen, R.id.tv_screen_rotation));
        Ui.click(screen, R.id.item_touch_rotation);
        // Item 4 is the follow-screen choice. The touch property receives the screen's current 90
        // rather than a value of its own.
        Ui.pickMenuItem(screen, 4);
        assertEquals(screen.getString(R.string.follow_screen_rotation), Ui.text(screen, R.id.tv_touch_rotation));
        assertEquals("90", SysPropUtils.getSystemProperty("persist.sys.touch.orientation"));
        Ui.click(screen, R.id.item_sensor_rotation);
        // A single click turns the switch on and sets both the sensor property and
        // ACCELEROMETER_ROTATION to 1.
        assertTrue(((Switch) screen.findViewById(R.id.sw_sensor_rotation)).isChecked());
        assertEquals("1", SysPropUtils.getSystemProperty("persist.sys.sensor.rotation"));
        assertEquals(1, Settings.System.getInt(screen.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void moreSettingsRowsDoTheirWork() throws Exception {
        Application app = start("3568S");
        MoreSettingActivity screen = Ui.open(MoreSettingActivity.class);
        // IR sleep delay, custom 10 s: raised to 15 s (the row shows only with the IR sensor)
        Ui.click(screen, R.id.item_ir_sleep_time);
        // Item 6 opens a time dialog, found by its fragment tag, for a custom value entered as
        // minutes and seconds.
        Ui.pickMenuItem(screen, 6);
        DialogFragment time = Ui.dialog(screen, "TimeInputDialog");
        ((EditText) time.getDialog().findViewById(R.id.edt_minutes)).setText("0");
        ((EditText) time.getDialog().findViewById(R.id.edt_seconds)).setText("10");
        time.getDialog().findViewById(R.id.btn_confirm).performClick();
        Ui.idle();
        assertEquals(15, ConfigSaveHelper.getIrSleepDelayTime(app));
        assertEquals("15 s", Ui.text(screen, R.id.tv_ir_sleep_time));

        Ui.click(screen, R.id.item_set_lcd_density);
        // Item 6 of the density menu opens a number dialog, and the value 700 is refused with
        // illegal_params.
        Ui.pickMenuItem(screen, 6);
        DialogFragment density = Ui.dialog(screen, "NumberInputDialog");
        ((EditText) density.getDialog().findViewById(R.id.edt_number)).setText("700");
        density.getDialog().findViewById(R.id.btn_confirm).performClick();
        Ui.idle();
        assertEquals(screen.getString(R.string.illegal_params), Ui.toast());

        Ui.click(screen, R.id.item_network_adb);
        // Turning network ADB on checks the switch, sends setprop for TCP port 5555 through su,
        // and shows setup_success.
        assertTrue(((Switch) screen.findViewById(R.id.sw_network_adb)).isChecked());
        assertTrue(Board.suLog().contains("setprop service.adb.tcp.port 5555"));
        assertEquals(screen.getString(R.string.setup_success), Ui.toast());

        // the primary display row opens its menu; the choice goes to the board's /hddata/build.prop
        Ui.click(screen, R.id.item_set_primary_display);
        Ui.pickMenuItem(screen, 0);
        // On this board the choice ends with setup_fail.
        assertEquals(screen.getString(R.string.setup_fail), Ui.toast());

        Ui.click(screen, R.id.item_force_hdmi_out);
        // Force HDMI out sets persist.force.hdmiout to "on" with a single click.
        assertEquals("on", SysPropUtils.getSystemProperty("persist.force.hdmiout"));
        Ui.click(screen, R.id.item_boot_logo);
        // The boot logo row starts BootLogoActivity, which the test checks by class name.
        assertEquals(BootLogoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The board's gallery: answers ACTION_PICK's query with the picked file's path.
     */
    public static class Gallery extends ContentProvider {
        /**
         * The number at the end of a picked URI is an index into this list. The list is static, so
         * its entries remain for the rest of the run.
         */
        static final List<String> PATHS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns a one-column cursor in the MediaStore DATA column. For example,
            // ".../media/1" yields PATHS.get(1). A non-numeric last segment throws
            // NumberFormatException, and an index past the end throws IndexOutOfBoundsException.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{PATHS.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write operations change nothing: insert returns null, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void bootLogoIsBuiltFromPickedImagesAndCopied() throws Exception {
        Application app = start("3568S");
        Robolectric.setupContentProvider(Gallery.class, "media");
        BootLogoActivity screen = Ui.open(BootLogoActivity.class);
        ((EditText) screen.findViewById(R.id.edt_play_count)).setText("10");
        Ui.click(screen, R.id.btn_update_logo);
        // With no images added, the update is refused before any other input is checked.
        assertEquals(screen.getString(R.string.not_add_image), Ui.toast());
        for (int i = 0; i < 2; i++) {
            File png = new File(app.getCacheDir(), "frame" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // Each frame is an 8x8 PNG written to the cache directory.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Gallery.PATHS.add(png.getAbsolutePath());
            Ui.click(screen, R.id.btn_add_image);
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(screen).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + i)));
        }
        Ui.click(screen, R.id.btn_update_logo);
        // With images present but the width and height empty, the next refusal is
        // not_set_resolution.
        assertEquals(screen.getString(R.string.not_set_resolution), Ui.toast());

        ((EditText) screen.findViewById(R.id.edt_logo_width)).setText("1920");
        ((EditText) screen.findViewById(R.id.edt_logo_height)).setText("1080");
        Ui.click(screen, R.id.btn_update_logo);
        File zip = new File(screen.getExternalCacheDir(), "bootanimation.zip");
        // The zip is built in the external cache directory and copied to /hddata through su; the
        // assertion waits up to 10000 for that command.
        assertTrue("not copied", Board.waitForSu("cp " + zip.getAbsolutePath() + " /hddata/bootanimation.zip", 10000));
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The zip has three entries: desc.txt and two frames under part0, the second one named
            // 02.jpg.
            assertEquals(3, zipFile.size());
            // desc.txt starts with the typed width, height and play count, separated by spaces.
            assertTrue(new String(zipFile.getInputStream(zipFile.getEntry("desc.txt")).readAllBytes()).startsWith("1920 1080 10"));
            assertTrue(zipFile.getEntry("part0/02.jpg") != null);
        }
        Ui.click(screen, R.id.btn_reboot);
        // The reboot button sends reboot through su.
        assertTrue(Board.suLog().contains("reboot"));
    }

    @Test
    public void logcatAndDmesgAreSavedToNamedFiles() throws Exception {
        start(null);
        SaveLogcatInfoActivity screen = Ui.open(SaveLogcatInfoActivity.class);
        Ui.click(screen, R.id.btn_logcat);
        // The logcat file's path comes from the toast that reports the save.
        File logcat = new File(savedPath("logcat_"));
        long end = System.currentTimeMillis() + 5000;
        // Polls the file every 20 ms, for at most 5 s, until capture has written the launch line.
        while (!new String(Files.readAllBytes(logcat.toPath())).contains("I/ToolBox: App launched") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Ui.click(screen, R.id.btn_dmesg);
        assertTrue(new File(savedPath("dmesg_")).exists());
        // A line logged after the dmesg save must not reach the logcat file, so saving dmesg is
        // expected to stop the logcat capture. The 300 ms pause gives any capture still running
        // time to write the line.
        android.util.Log.i("AfterDmesg", "logged once logcat is stopped");
        Thread.sleep(300);
        String saved = new String(Files.readAllBytes(logcat.toPath()));
        assertTrue(saved, saved.contains("I/ToolBox: App launched"));
        assertFalse(saved, saved.contains("AfterDmesg"));
    }

    private static String savedPath(String prefix) {
        String toast = Ui.toast();
        assertTrue(toast, toast.startsWith("保存成功 -> "));
        // Adding 3 skips the arrow and the space after it: "... -> /a/logcat_1.log" gives
        // "/a/logcat_1.log".
        String path = toast.substring(toast.indexOf("->") + 3);
        assertTrue(path.endsWith(".log") && new File(path).getName().startsWith(prefix));
        return path;
    }

    @Test
    public void ntpTimeSetsTheClockFromTheHost() throws Exception {
        start(null);
        long serverTime = 1893456000000L; // 2030-01-01
        // The socket listens on the loopback address at port 123, where SNTP requests go. The 10 s
        // receive timeout makes the test fail rather than hang if no request comes.
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            NtpSchoolHoursActivity screen = Ui.open(NtpSchoolHoursActivity.class);
            Ui.click(screen, R.id.item_ntp_host);
            DialogFragment host = Ui.dialog(screen, "TextInputDialog");
            ((EditText) host.getDialog().findViewById(R.id.edt_number)).setText("127.0.0.1");
            host.getDialog().findViewById(R.id.btn_confirm).performClick();
            Ui.idle();
            // Turning automatic timing on saves the flag and the host, both checked next; the
            // board's request is then awaited on the socket.
            Ui.click(screen, R.id.item_automatic_timing);
            assertTrue(ConfigSaveHelper.isNtpTimeEnable(screen));
            assertEquals("127.0.0.1", ConfigSaveHelper.getNtpTimeHost(screen));

            // answer the board's SNTP request with the server's time
            byte[] buf = new byte[48];
            // The buffer is 48 bytes, the size of an SNTP packet without extensions.
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            server.receive(request);
            // Converts Unix milliseconds to seconds, then adds 2208988800, the offset between the
            // NTP and Unix epochs.
            long seconds = serverTime / 1000 + 2208988800L;
            // Only the header byte and the seconds of the transmit timestamp are filled in; every
            // other field, including the fractions, stays zero.
            byte[] reply = new byte[48];
            reply[0] = 0x1C;
            // Bytes 40 to 43 take the seconds in big-endian order. At i = 0 the shift of 24 places
            // the top byte, and at i = 3 the shift of 0 places the lowest. The byte cast keeps the
            // low 8 bits of each.
            for (int i = 0; i < 4; i++) reply[40 + i] = (byte) (seconds >> (24 - 8 * i));
            // The reply goes to the address and port the request came from.
            server.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
        }
        // Robolectric's clock (the board's wall clock) moves to the server's time
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, for at most 5 s, until the clock reaches the server time.
        while (SystemClock.uptimeMillis() < serverTime && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(SystemClock.uptimeMillis() >= serverTime);
        // The clock must land at or after the server time, and less than a day past it.
        assertTrue(SystemClock.uptimeMillis() < serverTime + 24 * 3600 * 1000L);
    }
}
