/*
 * Opens MainActivity on a chosen board model and works its rows as a user would, then checks the
 * effects: commands in Board.suLog, toasts, Settings.System values, broadcasts, values that
 * survive reopening the screen, and which activity each row starts. start sets the model, brings
 * the application up with Board.app and opens the screen with Ui.open. The su log grows across a
 * test, so commands are checked with contains rather than by position.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import cn.fenvinor.toolbox.activity.MoreSettingActivity;
import cn.fenvinor.toolbox.activity.PowerOnOffActivity;
import cn.fenvinor.toolbox.activity.RestartRegularlyActivity;
import cn.fenvinor.toolbox.activity.RotationSettingsActivity;
import cn.fenvinor.toolbox.activity.ScreenOnOffSettingActivity;
import cn.fenvinor.toolbox.activity.SystemInfoActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's jobs, as a user does them after the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class MainScreenTest {

    private MainActivity start(String model) throws Exception {
        // A null model is the same as leaving -Dapp.model unset in LaunchAppTest.
        Board.setUp(model);
        Board.app();
        return Ui.open(MainActivity.class);
    }

    @Test
    public void startRunsTheServicesAndShowsTheMainScreen() throws Exception {
        Board.setUp(null);
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The services are started here directly rather than through start, so the test can check
        // that exactly two come up: SettingService and TelePhoneMonitorService.
        List<Service> services = Board.startRequestedServices(app);
        assertEquals(2, services.size());
        assertTrue(services.stream().anyMatch(s -> s instanceof SettingService));
        assertTrue(services.stream().anyMatch(s -> s instanceof TelePhoneMonitorService));
        MainActivity main = Ui.open(MainActivity.class);
        // On the default model the version reads "V1.0", the USB mode row shows, and the camera
        // row stays hidden; the camera row appears on M8D.
        assertEquals("V1.0", Ui.text(main, R.id.tv_version));
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_usb_mode).getVisibility());
        // the boot script stays runnable
        assertTrue(Board.suLog().contains("chmod 755 /hddata/usb_mode.sh"));
        assertEquals(View.GONE, main.findViewById(R.id.item_camera).getVisibility());
    }

    @Test
    public void usbModeMenuRunsTheModeCommands() throws Exception {
        MainActivity main = start("3568S");
        Ui.click(main, R.id.item_usb_mode);
        // On 3568S, menu item 2 writes host and item 3 writes peripheral to the otg_mode node, and
        // each shows the success toast.
        Ui.pickMenuItem(main, 2);
        assertTrue(Board.suLog().contains("echo host > /sys/devices/platform/fe8a0000.usb2-phy/otg_mode"));
        assertEquals(main.getString(R.string.setup_success), Ui.toast());
        Ui.click(main, R.id.item_usb_mode);
        Ui.pickMenuItem(main, 3);
        assertTrue(Board.suLog().contains("echo peripheral > /sys/devices/platform/fe8a0000.usb2-phy/otg_mode"));
        // the persistent mode needs the board's /hddata/usb_mode.sh
        Ui.click(main, R.id.item_usb_mode);
        Ui.pickMenuItem(main, 0);
        assertEquals(main.getString(R.string.setup_fail), Ui.toast());
    }

    @Test
    public void barSwitchesWriteTheSettings() throws Exception {
        MainActivity main = start("3568S");
        // Clicking the row, not the switch, checks the switch, stores 1 in FenvinorHideStatusBar,
        // and sends the broadcast; the last broadcast is checked because others may have been sent
        // before it.
        Ui.click(main, R.id.item_hide_status_bar);
        assertTrue(((Switch) main.findViewById(R.id.sw_hide_status_bar)).isChecked());
        assertEquals(1, Settings.System.getInt(main.getContentResolver(), "FenvinorHideStatusBar"));
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals("cn.fenvinor.action.HIDE_STATUS_BAR", sent.get(sent.size() - 1).getAction());

        Ui.click(main, R.id.item_hide_navigation);
        assertTrue(((Switch) main.findViewById(R.id.sw_hide_nav_bar)).isChecked());
        // The swipe-up row shows only while hide navigation is on; turning hide navigation off
        // hides it again, even though the swipe-up switch was checked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_upslide_navigation).getVisibility());
        Ui.click(main, R.id.item_upslide_navigation);
        assertTrue(((Switch) main.findViewById(R.id.sw_upslide_nav_bar)).isChecked());
        Ui.click(main, R.id.item_hide_navigation);
        assertFalse(((Switch) main.findViewById(R.id.sw_hide_nav_bar)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.item_upslide_navigation).getVisibility());
    }

    @Test
    public void irBrightnessIsSavedAndZeroIgnored() throws Exception {
        MainActivity main = start(null);
        enterNumber(main, R.id.item_max_sensor_brightness, "200");
        assertEquals("200", Ui.text(main, R.id.tv_max_sensor_brightness_value));
        enterNumber(main, R.id.item_min_sensor_brightness, "0");
        // A 0 is ignored, so the minimum keeps the 140 it showed before.
        assertEquals("140", Ui.text(main, R.id.tv_min_sensor_brightness_value));
        // The reopened screen shows 200, so the value was saved and not only displayed.
        MainActivity reopened = Ui.open(MainActivity.class);
        assertEquals("200", Ui.text(reopened, R.id.tv_max_sensor_brightness_value));
    }

    private static void enterNumber(MainActivity main, int row, String value) {
        Ui.click(main, row);
        // The dialog is found by its fragment tag, and the number is typed into its edit field
        // before confirming.
        DialogFragment dialog = Ui.dialog(main, "NumberInputDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.edt_number)).setText(value);
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        // Drains the main looper so the confirmed value reaches the screen before the caller's
        // asserts.
        Ui.idle();
    }

    @Test
    public void versionClickedFourTimesOpensTheBurnInTest() throws Exception {
        MainActivity main = start(null);
        // Four clicks, 500 ms apart, with the package absent give the app_not_installed toast.
        clickVersion(main, 4);
        assertEquals(main.getString(R.string.app_not_installed), Ui.toast());

        PackageInfo burnIn = new PackageInfo();
        burnIn.packageName = "cn.fenvinor.burnintest";
        shadowOf(main.getPackageManager()).installPackage(burnIn);
        clickVersion(main, 3);
        // Three clicks start nothing; after a 2.5 s wait, a new series of four starts the burn-in
        // app's MainActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        SystemClock.sleep(2500);
        clickVersion(main, 4);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("cn.fenvinor.burnintest.MainActivity", started.getComponent().getClassName());
    }

    private static void clickVersion(MainActivity main, int times) {
        for (int i = 0; i < times; i++) {
            Ui.click(main, R.id.tv_version);
            SystemClock.sleep(500);
        }
    }

    @Test
    public void cameraDialogExportsAndImports() throws Exception {
        // M8D is the model on which the camera row is visible.
        MainActivity main = start("M8D");
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_camera).getVisibility());
        Ui.click(main, R.id.item_camera);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.camera_config_layout);
        check(dialog, R.id.camera_config_id_group, 1);
        check(dialog, R.id.camera_config_facing_group, 1);
        check(dialog, R.id.camera_config_photo_group, 2);
        check(dialog, R.id.camera_config_video_group, 3);
        dialog.findViewById(R.id.export_btn).performClick();
        // The export path is relative to the working directory; the file's text must contain the
        // attribute run exactly as written, in this order.
        File xml = new File("hddata/hd_camera_config.xml");
        assertTrue(xml.exists());
        String text = new String(java.nio.file.Files.readAllBytes(xml.toPath()));
        assertTrue(text, text.contains("cameraId=\"1\" degree=\"270\" facing=\"1\" jpegOrientation=\"180\""));

        dialog.findViewById(R.id.exit).performClick();
        Ui.click(main, R.id.item_camera);
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.camera_config_layout);
        check(dialog, R.id.camera_config_id_group, 1);
        // Import restores the video group to the option chosen before the export, index 3, and
        // shows the success toast.
        dialog.findViewById(R.id.import_btn).performClick();
        assertTrue(((RadioButton) ((RadioGroup) dialog.findViewById(R.id.camera_config_video_group)).getChildAt(3)).isChecked());
        assertEquals(main.getString(R.string.camera_config_tips_import_success), Ui.toast());
        // The file is deleted so later runs start without it.
        xml.delete();
    }

    private static void check(View root, int group, int index) {
        ((RadioButton) ((RadioGroup) root.findViewById(group)).getChildAt(index)).setChecked(true);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        MainActivity main = start("3568S");
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i], which
        // Ui.openNext builds from the started intent.
        int[] rows = {R.id.item_rotation, R.id.item_screen_on_off, R.id.item_timer_switch,
                R.id.item_restart_regularly, R.id.item_more_settings, R.id.item_system_info};
        Class<?>[] screens = {RotationSettingsActivity.class, ScreenOnOffSettingActivity.class,
                PowerOnOffActivity.class, RestartRegularlyActivity.class, MoreSettingActivity.class,
                SystemInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Ui.click(main, rows[i]);
            Activity screen = Ui.openNext(main);
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.getWindow().getDecorView());
        }
    }
}
