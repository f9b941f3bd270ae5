/*
 * Checks the camera config, central control and timer switch screens, each opened directly, after
 * the board is reset and the application created before every test. The camera test reads the XML
 * written to hddata/hd_camera_config.xml under the working directory, then reopens the screen to
 * see the choices reloaded. The central control test reads its system property back through
 * SysPropUtils. The timer tests fill entries with ScreenOnOffTest's edit, type and keys helpers
 * and read ConfigSaveHelper's switch list. The editor is opened from the intent the list screen
 * started for a result.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.activity.CentralControlActivity;
import cn.fenvinor.toolbox.activity.TimerModifyActivity;
import cn.fenvinor.toolbox.activity.TimerSwitchActivity;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.StringFormatUtils;
import cn.fenvinor.toolbox.util.SysPropUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that other apps open by an explicit intent: camera config, central control, timer
 * switch.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class HiddenScreensTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Board.setUp(null);
        mApp = Board.app();
    }

    /**
     * Returns the radio button at index in a group; for example, index 2 is the third option.
     */
    private static RadioButton option(CameraConfigActivity screen, int group, int index) {
        return (RadioButton) ((RadioGroup) screen.findViewById(group)).getChildAt(index);
    }

    @Test
    public void cameraConfigIsSavedAndReloadedWithMirror() throws Exception {
        // A path relative to the working directory; the file is deleted before and after so no
        // earlier run's choices are reloaded.
        File xml = new File("hddata/hd_camera_config.xml");
        xml.delete();
        CameraConfigActivity screen = Ui.open(CameraConfigActivity.class);
        // Camera 0's mirror row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_mirror0).getVisibility());
        // Picks the third image rotation option for camera 0 and the second video rotation option
        // for camera 1.
        option(screen, R.id.camera_config_image_rotation_group0, 2).setChecked(true);
        option(screen, R.id.camera_config_video_rotation_group1, 1).setChecked(true);
        Ui.click(screen, R.id.ll_mirror1);
        Ui.click(screen, R.id.tv_save);
        // Saving shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String text = new String(Files.readAllBytes(xml.toPath()));
        // Camera 1's entry holds degree 90 and mirror true; on failure, the whole file is printed.
        assertTrue(text, text.contains("cameraId=\"1\" degree=\"90\" facing=\"1\" jpegOrientation=\"0\" mirror=\"true\""));

        // A fresh screen reloads the XML, so the earlier picks must show as checked.
        CameraConfigActivity reopened = Ui.open(CameraConfigActivity.class);
        assertTrue(option(reopened, R.id.camera_config_image_rotation_group0, 2).isChecked());
        assertTrue(option(reopened, R.id.camera_config_video_rotation_group1, 1).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.sw_mirror1)).isChecked());
        xml.delete();
    }

    @Test
    public void centralControlSwitchAndPortAreSavedAndShown() {
        CentralControlActivity screen = Ui.open(CentralControlActivity.class);
        // Tapping the item row turns the switch on.
        Ui.click(screen, R.id.item_central_control);
        assertTrue(((Switch) screen.findViewById(R.id.swt_central_control)).isChecked());
        Ui.click(screen, R.id.item_set_lcd_Controls);
        // Menu item 1 is the second port, stored as /dev/ttyS4 in persist.sys.central.serial.
        Ui.pickMenuItem(screen, 1);
        assertEquals("/dev/ttyS4", SysPropUtils.getSystemProperty("persist.sys.central.serial"));

        CentralControlActivity reopened = Ui.open(CentralControlActivity.class);
        assertTrue(((Switch) reopened.findViewById(R.id.swt_central_control)).isChecked());
        // The reopened screen reads the property back and shows it as LCD port 2 (ttyS4).
        assertEquals("LCD port 2 (ttyS4)", Ui.text(reopened, R.id.tv_lcd_Controls));
    }

    @Test
    public void timerSwitchEntriesAreSavedAndConflictsRefused() throws Exception {
        TimerSwitchActivity screen = Ui.open(TimerSwitchActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view_list);
        // Each tap opens the editor for that row, and the times are entered for it.
        Ui.listItem(list, 0).performClick();
        ScreenOnOffTest.edit(screen, "08:00:00", "12:00:00");
        Ui.listItem(list, 1).performClick();
        ScreenOnOffTest.edit(screen, "14:00:00", "20:00:00");
        Ui.listItem(list, 2).performClick();
        // 11:00 to 15:00 overlaps both 08:00 to 12:00 and 14:00 to 20:00, so it is refused with
        // time_conflict.
        ScreenOnOffTest.edit(screen, "11:00:00", "15:00:00");
        assertEquals(screen.getString(R.string.time_conflict), Ui.toast());

        // Only the two entries without a conflict are saved, with the 14:00 entry at index 0 and
        // the 08:00 to 12:00 entry at index 1.
        List<SwitchMachineItemModel> saved = ConfigSaveHelper.loadSwitchList(mApp);
        assertEquals(2, saved.size());
        assertEquals("14:00:00", saved.get(0).getStartTime());
        assertEquals("12:00:00", saved.get(1).getEndTime());

        // the screen is recreated (a rotation) while an entry is being edited
        Ui.listItem(list, 1).performClick();
        // The request is taken before recreating, so its code can be handed to the new screen with
        // the editor's result.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        TimerSwitchActivity recreated = Ui.recreate(screen);
        TimerModifyActivity editor = Ui.open(TimerModifyActivity.class, request.intent);
        Ui.click(editor, R.id.end_time_set);
        // Eight Del keys clear the eight characters of the old HH:mm:ss end time before 11:00:00
        // is typed.
        ScreenOnOffTest.type(editor, "Del Del Del Del Del Del Del Del " + ScreenOnOffTest.keys("11:00:00") + " Done");
        Ui.click(editor, R.id.set_query_btn);
        // The result goes to the recreated screen, not the old one.
        shadowOf(recreated).callOnActivityResult(request.requestCode, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        saved = ConfigSaveHelper.loadSwitchList(mApp);
        // The entry is changed in place: there are still two entries, and the second now ends at
        // 11:00.
        assertEquals(2, saved.size());
        assertEquals("11:00:00", saved.get(1).getEndTime());
    }

    @Test
    public void timerSwitchDatesNeedGoodTimesAndAPickedWeekday() throws Exception {
        TimerSwitchActivity screen = Ui.open(TimerSwitchActivity.class);
        Ui.listItem(screen.findViewById(R.id.recycler_view_list), 0).performClick();
        TimerModifyActivity editor = Ui.open(TimerModifyActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        // Picks the specific-date option before its date and time fields are filled.
        Ui.click(editor, R.id.ll_specify_date);
        // on two days, with an ill-formed start time
        String[] values = {"2027-01-05", "2027-01-06", "25:00:00", "08:00:00"};
        int[] ids = {R.id.edt_start_date, R.id.edt_end_date, R.id.edt_start_time, R.id.edt_end_time};
        for (int i = 0; i < ids.length; i++) ((EditText) editor.findViewById(ids[i])).setText(values[i]);
        Ui.click(editor, R.id.set_query_btn);
        // 25:00:00 is refused with illegal_time_format, and the editor stays open.
        assertEquals(editor.getString(R.string.illegal_time_format), Ui.toast());
        assertFalse(editor.isFinishing());

        // Tuesday 2027-01-05 to Wednesday: Monday alone is out, Monday and Wednesday are in
        SwitchMachineItemModel model = new SwitchMachineItemModel();
        model.setStartDate("2027-01-05");
        model.setEndDate("2027-01-06");
        model.setPlayOnMonday(true);
        // isDateIncludeWeeks is checked on a bare model with only the dates and weekday flags set.
        assertFalse(StringFormatUtils.isDateIncludeWeeks(model));
        model.setPlayOnWednesday(true);
        // One picked weekday that falls inside the date range is enough to give true.
        assertTrue(StringFormatUtils.isDateIncludeWeeks(model));
    }
}
