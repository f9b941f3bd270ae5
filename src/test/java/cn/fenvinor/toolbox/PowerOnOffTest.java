/*
 * Drives PowerOnOffActivity, its list of on/off groups and its time picker dialog, then checks
 * what was saved, what a reopened screen shows, and the commands that follow: SettingService sets
 * the next boot and powers off, and a shutdown broadcast sets the boot alarm. Times are picked
 * relative to the real clock through minuteFromNow, because the app reads the real time. setUp
 * sets the default model and the application before each test, and tearDown destroys the service
 * when a test started one.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.activity.PowerOnOffActivity;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.view.TimePickerView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Timed power on/off: the screen, SettingService's shutdown with the boot alarm, ShutDownReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class PowerOnOffTest {
    private Application mApp;
    /**
     * Set only by the every-day test; when it is null, tearDown has nothing to destroy.
     */
    private ServiceController<SettingService> mService;

    @Before
    public void setUp() throws Exception {
        Board.setUp(null);
        mApp = Board.app();
    }

    @After
    public void tearDown() {
        if (mService != null) mService.destroy();
    }

    /**
     * The minute of the day that lies the given minutes from now (the app reads the real clock).
     */
    static int minuteFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        // The double modulo keeps negative offsets in 0..1439; for example, at 02:00 (120) with
        // -360: (120 - 360) % 1440 = -240, plus 1440 = 1200, and 1200 % 1440 = 1200, which is
        // 20:00.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
    }

    static void pickTime(PowerOnOffActivity screen, View row, int minuteOfDay) {
        // Splits the minute of the day into hour and minute; for example, 1200 becomes 20, 0.
        pickTime(screen, row, minuteOfDay / 60, minuteOfDay % 60);
    }

    static void pickTime(PowerOnOffActivity screen, View row, int hour, int minute) {
        row.performClick();
        Ui.idle();
        TimePickerView picker = Ui.dialog(screen, "TimePickerDialog").getDialog().findViewById(R.id.time_picker);
        // The picker takes seconds of the day; for example, 12:02 is 43320.
        picker.setTime(hour * 3600 + minute * 60);
        // the picker's OK button
        ((android.view.ViewGroup) picker).getChildAt(1).performClick();
        Ui.idle();
    }

    static View group(PowerOnOffActivity screen, int index, int rowId) {
        // rowId picks the on or off row inside the group at the given list position.
        return Ui.listItem(screen.findViewById(R.id.recycler_view), index).findViewById(rowId);
    }

    private static PowerOnOffActivity openEveryDay() {
        PowerOnOffActivity screen = Ui.open(PowerOnOffActivity.class);
        Ui.click(screen, R.id.item_mode);
        // Menu item 1 is the every-day mode, which the reopened screen shows as every_day.
        Ui.pickMenuItem(screen, 1);
        return screen;
    }

    @Test
    public void everyDayPairsAreSavedShownAndRunBySettingService() throws Exception {
        // The service is created and started (flags 0, start id 1) before the save, so that it is
        // running when the config changes.
        mService = Robolectric.buildService(SettingService.class).create().startCommand(0, 1);
        // on from 6 h to 4 h ago and from 3 h ago until a minute ago: the board is due to power off
        PowerOnOffActivity screen = openEveryDay();
        pickTime(screen, group(screen, 0, R.id.item_turn_on), minuteFromNow(-360));
        pickTime(screen, group(screen, 0, R.id.item_turn_off), minuteFromNow(-240));
        Ui.listItem(screen.findViewById(R.id.recycler_view), 1).performClick(); // add a group
        Ui.idle();
        pickTime(screen, group(screen, 1, R.id.item_turn_on), minuteFromNow(-180));
        pickTime(screen, group(screen, 1, R.id.item_turn_off), minuteFromNow(-1));
        Ui.click(screen, R.id.btn_confirm);
        assertEquals(screen.getString(R.string.save_success), Ui.toast());
        assertTrue(screen.isFinishing());

        PowerOnOffActivity reopened = Ui.open(PowerOnOffActivity.class);
        assertEquals(screen.getString(R.string.every_day), Ui.text(reopened, R.id.txt_mode));
        int on = minuteFromNow(-180);
        // The reopened screen shows group 1's on time as zero-padded HH:mm; for example, minute
        // 1200 shows as "20:00".
        assertEquals(String.format("%02d:%02d", on / 60, on % 60),
                ((TextView) group(reopened, 1, R.id.txt_turn_on_time)).getText().toString());
        Ui.close(screen);
        Ui.close(reopened);

        // SettingService got the config: it sets the next boot and powers off
        assertTrue("no shutdown", Board.waitForSu("reboot -p", 10000));
        java.util.List<String> log = Board.suLog();
        assertTrue(log.stream().anyMatch(l -> l.startsWith("setalarm_pwron")));
        // The RTC is written before the board powers off.
        assertTrue(log.indexOf("hwclock -w -u -f /dev/rtc0") < log.indexOf("reboot -p"));
    }

    @Test
    public void everyWeekDaysAreSavedAndShown() {
        PowerOnOffActivity screen = Ui.open(PowerOnOffActivity.class);
        Ui.click(screen, R.id.item_mode);
        Ui.pickMenuItem(screen, 2);
        // The same RecyclerView lists the days and, after a day is tapped, that day's groups, so
        // the same index points at different rows depending on what is shown.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Ui.listItem(list, 0).performClick(); // Monday
        Ui.idle();
        Ui.listItem(list, 0).performClick(); // add a group: 08:00~22:00
        Ui.idle();
        Ui.click(screen, R.id.btn_back);
        Ui.listItem(list, 1).performClick(); // Tuesday
        Ui.click(screen, R.id.item_all_day_on);
        Ui.click(screen, R.id.btn_back);
        Ui.listItem(list, 2).performClick(); // Wednesday
        Ui.click(screen, R.id.item_all_day_off);
        Ui.click(screen, R.id.btn_back);
        Ui.click(screen, R.id.btn_confirm);
        assertEquals(screen.getString(R.string.save_success), Ui.toast());

        PowerOnOffActivity reopened = Ui.open(PowerOnOffActivity.class);
        RecyclerView days = reopened.findViewById(R.id.recycler_view);
        assertEquals("08:00~22:00", ((TextView) Ui.listItem(days, 0).findViewById(R.id.txt_time_ranges)).getText().toString());
        assertEquals(screen.getString(R.string.turn_on_all_day), ((TextView) Ui.listItem(days, 1).findViewById(R.id.txt_time_ranges)).getText().toString());
        assertEquals(screen.getString(R.string.turn_off_all_day), ((TextView) Ui.listItem(days, 2).findViewById(R.id.txt_time_ranges)).getText().toString());
        PowerOnOffConfig saved = ConfigSaveHelper.loadPowerOnOffConfig(mApp);
        assertEquals(2, saved.getMode());
        // The weekday keys are the short names used by getDayOfWeek, such as "Tues".
        assertTrue(saved.getOnOffByWeek().getDayOfWeek("Tues").isAllDayOn());
    }

    @Test
    public void overlappingAndTooClosePairsAreRefused() {
        PowerOnOffActivity screen = openEveryDay();
        // Group 0 keeps its default on time and gets an off time of 12:00; group 1 then runs
        // 11:00–20:00 and overlaps it.
        pickTime(screen, group(screen, 0, R.id.item_turn_off), 12, 0);
        Ui.listItem(screen.findViewById(R.id.recycler_view), 1).performClick();
        Ui.idle();
        pickTime(screen, group(screen, 1, R.id.item_turn_on), 11, 0);
        pickTime(screen, group(screen, 1, R.id.item_turn_off), 20, 0);
        Ui.click(screen, R.id.btn_confirm);
        assertEquals(screen.getString(R.string.time_conflict), Ui.toast());

        // An on time of 12:02 no longer overlaps, but it falls two minutes after the 12:00 off, so
        // the interval rule refuses it.
        pickTime(screen, group(screen, 1, R.id.item_turn_on), 12, 2);
        Ui.click(screen, R.id.btn_confirm);
        assertEquals(screen.getString(R.string.on_off_interval_rule), Ui.toast());
        assertFalse(screen.isFinishing());
        // Neither refusal saves, so the screen stays open and no config file is written.
        assertFalse(new File(mApp.getFilesDir(), "PowerOnOffConfig.xml").exists());
    }

    @Test
    public void shutdownBroadcastSetsTheBootAlarm() throws Exception {
        PowerOnOffConfig config = LibraryTest.daily(new cn.fenvinor.toolbox.model.config.OnOffTime(
                minuteFromNow(120) * 60, minuteFromNow(180) * 60));
        ConfigSaveHelper.savePowerOnOffConfig(mApp, config);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Drains the main looper so the broadcast receiver runs before the log is read.
        Ui.idle();
        assertTrue(Board.suLog().contains("hwclock -w -u -f /dev/rtc0"));
        // the boot alarm two hours from now, in GMT on this board
        Calendar boot = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        boot.add(Calendar.MINUTE, 120);
        // Calendar.get returns plain ints, so the expected minute and hour have no zero padding;
        // for example, 09:30 GMT now gives "setalarm_pwron 0 30 11 ".
        String expected = "setalarm_pwron 0 " + boot.get(Calendar.MINUTE) + " " + boot.get(Calendar.HOUR_OF_DAY) + " ";
        assertTrue(Board.suLog().toString(), Board.suLog().stream().anyMatch(l -> l.startsWith(expected)));
    }
}
