/*
 * Drives the timed screen-range and reboot screens through Robolectric. A row click makes a screen
 * start TimerModifyActivity for a result, and edit() opens that editor, taps times on its
 * on-screen keyboard and feeds the result back to the screen. The tests then read what
 * ConfigSaveHelper stored. SettingService is started with a stored range, driven by an EventBus
 * event, and its worker thread is found by name to check that it ends on destroy. Each test calls
 * Board.setUp first, and mService holds any started service so that tearDown can destroy it.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.activity.RestartRegularlyActivity;
import cn.fenvinor.toolbox.activity.ScreenOnOffSettingActivity;
import cn.fenvinor.toolbox.activity.TimerModifyActivity;
import cn.fenvinor.toolbox.keyboard.SkbContainer;
import cn.fenvinor.toolbox.keyboard.SoftKey;
import cn.fenvinor.toolbox.keyboard.SoftKeyboard;
import cn.fenvinor.toolbox.keyboard.XmlKeyboardLoader;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.StringFormatUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * Timed screen on/off and scheduled reboot: their screens, the editor with its on-screen keyboard,
 * and SettingService carrying them out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class ScreenOnOffTest {
    /**
     * The save helpers read and write their lists through this Application, which Board sets up
     * again for each test.
     */
    private Application mApp;
    /**
     * Only the tests that start SettingService set this field. The test that destroys the service
     * itself sets it back to null, so that tearDown does not destroy it twice.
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
     * "HH:mm:ss" the given seconds from now (the app reads the real clock).
     */
    static String timeFromNow(int seconds) {
        // Calendar carries over midnight, so timeFromNow(4) at 23:59:58 gives "00:00:02". The
        // result drops the date, and a negative count gives an earlier time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, seconds);
        return String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * Taps the keys of the on-screen keyboard that the editor shows.
     */
    static void type(TimerModifyActivity editor, String keys) {
        // The SkbContainer is the first child of keyboard_layout, and the touches are sent
        // straight to it.
        SkbContainer keyboard = (SkbContainer) ((ViewGroup) editor.findViewById(R.id.keyboard_layout)).getChildAt(0);
        // A fresh load of the same hd_number_symbol layout supplies each key's rectangle, so the
        // tap coordinates rely on it matching the layout the editor shows.
        SoftKeyboard layout = new XmlKeyboardLoader(editor).loadKeyboard(R.xml.hd_number_symbol);
        for (String label : keys.split(" ")) {
            RectF rect = null;
            for (int r = 0; r < layout.getRowCount(); r++) {
                for (SoftKey key : layout.getRow(r)) {
                    // The loop has no break, so if several keys share a label, the last one in row
                    // order wins. A label with no key leaves rect null, and the tap below then
                    // throws NullPointerException.
                    if (key.getLabel().equals(label)) rect = key.getRect();
                }
            }
            // Only an ACTION_UP at the key's centre is sent; for example, a key spanning x 0 to
            // 100 is tapped at x 50.
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        }
        Ui.idle();
    }

    static String keys(String time) {
        // Colons are dropped and each digit becomes a key label: "08:00:00" becomes "080000", then
        // "0 8 0 0 0 0".
        return String.join(" ", time.replace(":", "").split(""));
    }

    /**
     * Opens the editor that the screen started, types the times, confirms and hands the result
     * back to the screen.
     */
    static TimerModifyActivity edit(Activity screen, String start, String end, int... extraClicks) throws Exception {
        // The row click must already have started the editor for a result. Taking the next pending
        // start means each edit call uses up exactly one of them.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        TimerModifyActivity editor = Ui.open(TimerModifyActivity.class, request.intent);
        if (start != null) {
            Ui.click(editor, R.id.start_time_set);
            // Eight Del taps, one per character of an "HH:mm:ss" value, come before the six digits
            // and Done.
            type(editor, "Del Del Del Del Del Del Del Del " + keys(start) + " Done");
        }
        if (end != null) {
            Ui.click(editor, R.id.end_time_set);
            type(editor, "Del Del Del Del Del Del Del Del " + keys(end) + " Done");
        }
        // The extra clicks fall after the times and before confirmation; the reboot test uses them
        // to pick a weekday.
        for (int id : extraClicks) Ui.click(editor, id);
        Ui.click(editor, R.id.set_query_btn);
        // The editor finishes only when it accepts the input. On a refusal such as a time
        // conflict, no result goes back and the caller checks the toast instead.
        if (editor.isFinishing()) {
            shadowOf(screen).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            Ui.idle();
        }
        return editor;
    }

    @Test
    public void screenRangesAreTypedEditedDeletedAndChecked() throws Exception {
        ScreenOnOffSettingActivity screen = Ui.open(ScreenOnOffSettingActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view_list);
        Ui.listItem(list, 0).performClick();
        edit(screen, "08:00:00", "12:00:00");
        Ui.listItem(list, 1).performClick();
        edit(screen, "14:00:00", "18:00:00");
        // newest first: 14-18, 08-12; edit the first, delete the second
        Ui.listItem(list, 0).performClick();
        // Only the end is retyped, so the first item, 14-18, becomes 14-19.
        edit(screen, null, "19:00:00");
        Ui.listItem(list, 1).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        TimerModifyActivity editor = Ui.open(TimerModifyActivity.class, request);
        Ui.click(editor, R.id.set_delete_btn);
        // A delete sends just a result code with no data intent.
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), null);
        // a range that overlaps
        Ui.listItem(list, 1).performClick();
        // The range 15-16 lies inside 14-19, so the editor stays open and shows the conflict
        // toast.
        edit(screen, "15:00:00", "16:00:00");
        assertEquals(screen.getString(R.string.time_conflict), Ui.toast());

        // The store holds only 14-19, because 08-12 was deleted and 15-16 was refused.
        List<OnOffItemModel> saved = ConfigSaveHelper.loadOnOffList(mApp);
        assertEquals(1, saved.size());
        assertEquals("14:00:00", saved.get(0).getStartTime());
        assertEquals("19:00:00", saved.get(0).getEndTime());

        // a range over midnight meets the early hours of the next day
        OnOffItemModel overnight = new OnOffItemModel("22:00:00", "02:00:00");
        // The two ranges share 01 to 02, and the check reports a conflict whichever argument comes
        // first.
        assertTrue(StringFormatUtils.isConflictTimeRange(overnight, new OnOffItemModel("01:00:00", "03:00:00")));
        assertTrue(StringFormatUtils.isConflictTimeRange(new OnOffItemModel("01:00:00", "03:00:00"), overnight));
        // The range 03-21 fits in the gaps 02-03 and 21-22 left by 22-02, so there is no conflict.
        assertFalse(StringFormatUtils.isConflictTimeRange(overnight, new OnOffItemModel("03:00:00", "21:00:00")));
    }

    private static Set<Thread> serviceLoops() {
        // This takes a snapshot of the live threads named MainMonitorThread, which the test treats
        // as the service's loop.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MainMonitorThread")).collect(Collectors.toSet());
    }

    @Test
    public void settingServiceTurnsTheScreenOffAndOnAndEndsItsLoopWhenDestroyed() throws Exception {
        // The stored range starts an hour ahead, so the present time falls outside it, and the
        // service is expected to turn the screen off.
        ConfigSaveHelper.saveOnOffList(mApp, Arrays.asList(new OnOffItemModel(timeFromNow(3600), timeFromNow(7200))));
        // Loop threads still alive from earlier tests are recorded here, so that only the one this
        // service starts is counted.
        Set<Thread> before = serviceLoops();
        mService = Robolectric.buildService(SettingService.class).create().startCommand(0, 1);
        assertTrue("screen not turned off", Board.waitForSu("input keyevent 223", 10000));

        // The power manager now reports the screen as not interactive, the state in which the
        // following on-range should wake it.
        shadowOf((PowerManager) mApp.getSystemService(Application.POWER_SERVICE)).setIsInteractive(false);
        EventBus.getDefault().post(SettingServiceEvent.screenOnOffEvent(
                Arrays.asList(new OnOffItemModel(timeFromNow(-3600), timeFromNow(3600)))));
        assertTrue("screen not turned on", Board.waitForSu("input keyevent 224", 10000));

        Set<Thread> loops = serviceLoops();
        loops.removeAll(before);
        assertEquals(1, loops.size());
        mService.destroy();
        mService = null;
        // The join waits at most 5 s; the next line fails if the thread is still running after
        // that.
        loops.iterator().next().join(5000);
        assertFalse("the loop outlives the service", loops.iterator().next().isAlive());
    }

    @Test
    public void rebootTimesAreSavedLimitedAndRun() throws Exception {
        mService = Robolectric.buildService(SettingService.class).create().startCommand(0, 1);
        RestartRegularlyActivity screen = Ui.open(RestartRegularlyActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view_list);
        int[] dayRows = {R.id.ll_monday_week, R.id.ll_tuesday_week, R.id.ll_wednesday_week, R.id.ll_thursday_week,
                R.id.ll_friday_week, R.id.ll_saturday_week, R.id.ll_sunday_week};
        // Because today - 1 indexes dayRows, getCurrentWeek is taken as 1 for Monday through 7 for
        // Sunday.
        int today = cn.fenvinor.toolbox.util.TimeUtils.getCurrentWeek();
        // The reboot time is 4 s ahead, well within the 12000 wait for the reboot command at the
        // end.
        String rebootAt = timeFromNow(4);
        Ui.listItem(list, 0).performClick();
        // Clicking ll_specify_week and then today's row makes this entry a weekly reboot set for
        // today.
        edit(screen, rebootAt, null, R.id.ll_specify_week, dayRows[today - 1]);
        Ui.listItem(list, 1).performClick();
        // A second reboot six hours ahead, saved without choosing weekdays.
        edit(screen, timeFromNow(6 * 3600), null);
        Ui.listItem(list, 2).performClick();
        // A third row click is refused, because two reboot times are the limit.
        assertEquals(screen.getString(R.string.max_setting_count_limit_2), Ui.toast());
        Ui.close(screen);

        List<OnRebootItemModel> saved = ConfigSaveHelper.loadRebootList(mApp);
        assertEquals(2, saved.size());
        // The test does not rely on the saved order; the weekly entry is whichever one reports
        // isWeek.
        OnRebootItemModel weekly = saved.get(0).isWeek() ? saved.get(0) : saved.get(1);
        assertEquals(rebootAt, weekly.getRebootTime());
        assertTrue(cn.fenvinor.toolbox.util.TimeUtils.hasWeekCurrentTime(weekly, today));
        assertTrue("no reboot", Board.waitForSu("reboot", 12000));
    }

    @Test
    public void editorRefusesIllFormedTimesAndAnEmptyWeek() throws Exception {
        TimerModifyActivity editor = Ui.open(TimerModifyActivity.class);
        Ui.click(editor, R.id.start_time_set);
        // With no leading Del taps, the empty fields of a new editor take the digits directly. The
        // text "25:00:00" is kept as typed, and only the confirm step rejects it.
        type(editor, keys("25:00:00") + " Done");
        Ui.click(editor, R.id.end_time_set);
        type(editor, keys("26:00:00") + " Done");
        assertEquals("25:00:00", editor.<android.widget.EditText>findViewById(R.id.edt_start_time).getText().toString());
        Ui.click(editor, R.id.set_query_btn);
        assertEquals(editor.getString(R.string.illegal_time_format), Ui.toast());
        assertFalse(editor.isFinishing());

        // These extras open the editor in reboot mode with a valid start time, so the only rule
        // left to fail is the empty week.
        Intent reboot = new Intent().putExtra("isReboot", true).putExtra("start_time", "03:00:00");
        TimerModifyActivity rebootEditor = Ui.open(TimerModifyActivity.class, reboot);
        Ui.click(rebootEditor, R.id.ll_specify_week);
        Ui.click(rebootEditor, R.id.set_query_btn);
        assertEquals(rebootEditor.getString(R.string.no_specific_week_was_specified), Ui.toast());
        assertFalse(rebootEditor.isFinishing());
    }
}
