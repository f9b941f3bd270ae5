/*
 * Checks the system-info screen and the repair tools on several board models set up through Board.
 * The tests cover the shown values and hidden rows, rows revealed by three quick clicks, the MCU
 * update that needs a firmware file in external storage, and the commands that repair rows send
 * through su. open() sets up the board and app before opening the activity. A test may call it
 * twice to see the same screen on a second model.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import cn.fenvinor.toolbox.activity.RepairToolsActivity;
import cn.fenvinor.toolbox.activity.SystemInfoActivity;
import cn.fenvinor.toolbox.model.event.PushAccountEvent;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.PlatformTool;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * System info with the MCU update, and the repair tools.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class SystemInfoTest {

    private static SystemInfoActivity open(String model) throws Exception {
        Board.setUp(model);
        Board.app();
        return Ui.open(SystemInfoActivity.class);
    }

    @Test
    public void systemInfoShowsTheBoardsValues() throws Exception {
        SystemInfoActivity rk = open("3568S");
        // These firmware, SN and CPU ID values are the ones the 3568S board shows.
        assertEquals("3568S-userdebug 11 V1.0.2", Ui.text(rk, R.id.tv_firmware_version));
        assertEquals("D3568S000001", Ui.text(rk, R.id.tv_device_sn));
        assertEquals("HD3568S0001", Ui.text(rk, R.id.tv_cpu_id));
        assertEquals(View.VISIBLE, rk.findViewById(R.id.item_mcu_version).getVisibility());
        // The resolution must look like "1920x1080/60Hz": width x height, a slash, then the rate
        // in Hz.
        assertTrue(Ui.text(rk, R.id.tv_system_resolution).matches("\\d+x\\d+/\\d+Hz"));

        SystemInfoActivity aw = open("133T");
        // On 133T the SN row shows "HD3568S0001", the same string the 3568S board shows as its CPU
        // ID.
        assertEquals("HD3568S0001", Ui.text(aw, R.id.tv_device_sn));
        assertEquals(View.GONE, aw.findViewById(R.id.item_hardware_version).getVisibility());
    }

    private static void quickClicks(SystemInfoActivity screen, int id) {
        // Sends three clicks on one row, 100 ms apart.
        for (int i = 0; i < 3; i++) {
            Ui.click(screen, id);
            SystemClock.sleep(100);
        }
    }

    @Test
    public void threeQuickClicksShowTheHiddenRows() throws Exception {
        SystemInfoActivity screen = open("3568S");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_repair_tools).getVisibility());
        // Three quick clicks on the system version hide the repair tools row and store false for
        // its visibility.
        quickClicks(screen, R.id.item_system_version);
        assertEquals(View.GONE, screen.findViewById(R.id.item_repair_tools).getVisibility());
        assertTrue(!ConfigSaveHelper.isRepairToolsVisible(screen));
        // A one-second pause separates this series from the earlier clicks.
        SystemClock.sleep(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.item_update_mcu).getVisibility());
        quickClicks(screen, R.id.item_mcu_version);
        // Three quick clicks on the MCU version reveal both the update row and the read-register
        // row.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_update_mcu).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_read_register).getVisibility());
    }

    @Test
    public void mcuUpdateRunsWithAFirmwareFileOnly() throws Exception {
        SystemInfoActivity screen = open("3568S");
        Ui.click(screen, R.id.item_update_mcu);
        // With no firmware file present, the update fails at once.
        assertEquals(screen.getString(R.string.update_fail), Ui.toast());

        File firmware = new File(Environment.getExternalStorageDirectory(), "HD_MCU_FW.hex");
        // Three bytes are enough for the file; its name and location are what the screen finds.
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        Ui.click(screen, R.id.item_update_mcu);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog's message names the firmware path.
        assertTrue(((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString().contains(firmware.getAbsolutePath()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // The su command carries the firmware path; on failure, the su log becomes the assertion
        // message.
        assertTrue(Board.suLog().toString(), Board.waitForSu("stc8update -p /dev/ttyS3 -e -f " + firmware.getAbsolutePath(), 5000));
        // The pause and the idle let the update's result reach the main thread before the toast is
        // read.
        Thread.sleep(200);
        Ui.idle();
        assertEquals(screen.getString(R.string.update_success), Ui.toast());
        // Deleting the file makes later tests start without firmware.
        firmware.delete();
    }

    @Test
    public void repairToolsRunTheirCommands() throws Exception {
        Board.setUp("3568S");
        Board.app();
        // This is a relative path under the working directory. Its existence makes the clear row
        // show, and the rm command uses the same relative path.
        File anim = new File("system/media/bootanimation.zip");
        anim.getParentFile().mkdirs();
        anim.createNewFile();
        RepairToolsActivity screen = Ui.open(RepairToolsActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_clear_boot_anim).getVisibility());
        Ui.click(screen, R.id.item_clear_boot_anim);
        assertTrue(Board.suLog().contains("rm system/media/bootanimation.zip"));
        assertEquals(screen.getString(R.string.fix_success), Ui.toast());
        anim.delete();

        Ui.click(screen, R.id.item_fix_mac_address);
        byte[] mac = PlatformTool.readMacFile();
        String shown = Ui.toast();
        // The toast ends with the MAC read by readMacFile in uppercase, colon-separated hex; for
        // example, bytes 0x0A, 0x1B, ... give "0A:1B:...".
        assertTrue(shown, shown.endsWith(String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5])));

        Ui.click(screen, R.id.item_disable_root);
        // On this board, root is reported as not enabled.
        assertEquals(screen.getString(R.string.root_not_enabled), Ui.toast());

        // a push account taking effect shows its row with the date
        EventBus.getDefault().post(new PushAccountEvent(1, "2027-01-31"));
        Ui.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_push_account).getVisibility());
        assertEquals("2027-01-31", Ui.text(screen, R.id.tv_push_account_date));
    }

    @Test
    public void repairToolsCloseOnABoardWithoutAny() throws Exception {
        Board.setUp("M10");
        Board.app();
        RepairToolsActivity screen = Ui.open(RepairToolsActivity.class);
        // The M10 board has no repair tools, so the screen shows no_repair_tools and finishes.
        assertEquals(screen.getString(R.string.no_repair_tools), Ui.toast());
        assertTrue(screen.isFinishing());
    }
}
