/*
 * Checks the rules below the screens: the power on/off config saved and loaded through
 * ConfigSaveHelper, the error codes from OnOffTimeHelper.checkOnOffConfig, shutdown decisions and
 * next-boot delays at fixed moments, the other saved lists, the board type per model, and the
 * shell runners. The helpers pair, daily, day and at build the configs and the calendar moments
 * the tests feed in. Times in OnOffTime are seconds of the day. Each test first calls
 * Board.setUp(null), and boardTypeComesFromTheModelProperty calls it again to switch model.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.fenvinor.toolbox.model.DelayStartModel;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.OnOffTimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The rules the jobs rest on: the power on/off config and its checks, the saved settings, the board
 * type and the root shell.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryTest {
    /**
     * Seconds in an hour; for example, 14 * H = 50400 is 14:00 as a second of the day.
     */
    private static final int H = 3600;

    @Before
    public void setUp() throws Exception {
        Board.setUp(null);
    }

    static OnOffTime pair(int onHour, int offHour) {
        // pair(8, 12) becomes on 28800, off 43200.
        return new OnOffTime(onHour * H, offHour * H);
    }

    static PowerOnOffConfig daily(OnOffTime... times) {
        PowerOnOffConfig config = new PowerOnOffConfig();
        // Mode 1 is the every-day list: the tests expect mode 0 to turn scheduling off and mode 2
        // to use the weekly table.
        config.setMode(1);
        // The times are copied into an ArrayList because a fixed-size Arrays.asList list throws on
        // add or remove.
        config.setOnOffTimes(new ArrayList<>(Arrays.asList(times)));
        return config;
    }

    static OnOffTimeOfDay day(boolean allOn, boolean allOff, OnOffTime... times) {
        OnOffTimeOfDay day = new OnOffTimeOfDay();
        day.setAllDayOn(allOn);
        day.setAllDayOff(allOff);
        // times may be empty, as in day(true, false) for an all-day-on day.
        day.setOnOffTimes(new ArrayList<>(Arrays.asList(times)));
        return day;
    }

    static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Only the day of the month, hour and minute matter here; milliseconds keep the value
        // getInstance gave them.
        c.set(2026, Calendar.DECEMBER, 13, hour, minute, 0); // a Sunday
        // The base day is a Sunday and Calendar.SUNDAY is 1, so WEDNESDAY (4) adds 3 days and
        // lands on the Wednesday of the same week.
        c.add(Calendar.DAY_OF_MONTH, dayOfWeek - Calendar.SUNDAY);
        return c;
    }

    @Test
    public void powerOnOffConfigRoundTripsThroughItsXmlFile() {
        Context app = RuntimeEnvironment.getApplication();
        PowerOnOffConfig config = daily(pair(8, 12), pair(14, 22));
        // The mode switches to weekly while the daily pairs are kept, so the round trip proves
        // both parts persist whatever the mode.
        config.setMode(2);
        OnOffByWeek week = new OnOffByWeek();
        week.setMonday(day(false, false, pair(7, 19)));
        week.setSaturday(day(true, false));
        week.setSunday(day(false, true));
        config.setOnOffByWeek(week);
        assertTrue(ConfigSaveHelper.savePowerOnOffConfig(app, config));

        PowerOnOffConfig loaded = ConfigSaveHelper.loadPowerOnOffConfig(app);
        assertTrue(loaded.isLoaded());
        assertEquals(2, loaded.getMode());
        assertEquals(2, loaded.getOnOffTimes().size());
        assertEquals(14 * H, loaded.getOnOffTimes().get(1).getOn());
        assertEquals(22 * H, loaded.getOnOffTimes().get(1).getOff());
        // Days are looked up by short name ("Mon", "Sun", "Wed") or by a Calendar constant, as the
        // SATURDAY line shows.
        OnOffTimeOfDay monday = loaded.getOnOffByWeek().getDayOfWeek("Mon");
        assertEquals(7 * H, monday.getOnOffTimes().get(0).getOn());
        assertTrue(loaded.getOnOffByWeek().getDayOfWeek(Calendar.SATURDAY).isAllDayOn());
        assertTrue(loaded.getOnOffByWeek().getDayOfWeek("Sun").isAllDayOff());
        // A day that was never set comes back empty.
        assertTrue(loaded.getOnOffByWeek().getDayOfWeek("Wed").isEmpty());
    }

    @Test
    public void missingPowerOnOffConfigLoadsAsDefaults() {
        // A missing file gives a default object, not null: isLoaded is false, the mode is 0, and
        // the list and week are present but empty.
        PowerOnOffConfig loaded = ConfigSaveHelper.loadPowerOnOffConfig(RuntimeEnvironment.getApplication());
        assertFalse(loaded.isLoaded());
        assertEquals(0, loaded.getMode());
        assertNotNull(loaded.getOnOffTimes());
        assertTrue(loaded.getOnOffByWeek().isEmpty());
    }

    @Test
    public void dailyChecksRefuseConflictsAndShortIntervals() {
        // 8–12 followed by 14–22 is accepted; moving the second on to 11:00, before the first off
        // at 12:00, is a conflict.
        assertEquals(OnOffTimeHelper.ERROR_NONE, OnOffTimeHelper.checkOnOffConfig(daily(pair(8, 12), pair(14, 22))));
        assertEquals(OnOffTimeHelper.ERROR_TIME_CONFLICT, OnOffTimeHelper.checkOnOffConfig(daily(pair(8, 12), pair(11, 22))));
        // an on and its off 2 minutes apart
        assertEquals(OnOffTimeHelper.ERROR_TIME_INTERVAL,
                OnOffTimeHelper.checkOnOffConfig(daily(new OnOffTime(8 * H, 8 * H + 120))));
        // an off 2 minutes before the next on
        assertEquals(OnOffTimeHelper.ERROR_TIME_INTERVAL,
                OnOffTimeHelper.checkOnOffConfig(daily(pair(8, 12), new OnOffTime(12 * H + 120, 20 * H))));
    }

    @Test
    public void weeklyChecksRefuseNoConfigAlwaysOnAndAlwaysOff() {
        PowerOnOffConfig config = new PowerOnOffConfig();
        config.setMode(2);
        // In weekly mode, no day set gives NO_CONFIG, a week whose only set day is all-day on
        // gives ALWAYS_ON, and all-day off gives ALWAYS_OFF; adding Tuesday 8–18 makes it valid
        // even though Monday stays all-day off.
        assertEquals(OnOffTimeHelper.ERROR_NO_CONFIG, OnOffTimeHelper.checkOnOffConfig(config));
        config.getOnOffByWeek().setMonday(day(true, false));
        assertEquals(OnOffTimeHelper.ERROR_ALWAYS_ON, OnOffTimeHelper.checkOnOffConfig(config));
        config.getOnOffByWeek().setMonday(day(false, true));
        assertEquals(OnOffTimeHelper.ERROR_ALWAYS_OFF, OnOffTimeHelper.checkOnOffConfig(config));
        config.getOnOffByWeek().setTuesday(day(false, false, pair(8, 18)));
        assertEquals(OnOffTimeHelper.ERROR_NONE, OnOffTimeHelper.checkOnOffConfig(config));
    }

    @Test
    public void dailyShutdownAndNextBootFollowTheClock() {
        PowerOnOffConfig config = daily(pair(8, 22));
        // Wednesday 10:00 falls inside 8–22, so the board stays on; at 23:00 it is past the off
        // time, so it shuts down.
        assertFalse(OnOffTimeHelper.shouldShutdown(config, at(Calendar.WEDNESDAY, 10, 0)));
        assertTrue(OnOffTimeHelper.shouldShutdown(config, at(Calendar.WEDNESDAY, 23, 0)));
        // 23:00 -> 08:00 next day
        assertEquals(9 * H, OnOffTimeHelper.getNextBootTime(config, at(Calendar.WEDNESDAY, 23, 0)));
        // a pair across midnight keeps the board on after midnight
        assertFalse(OnOffTimeHelper.shouldShutdown(daily(pair(20, 2)), at(Calendar.WEDNESDAY, 1, 0)));
        // Mode 0 never shuts down and reports a next boot of 0.
        config.setMode(0);
        assertFalse(OnOffTimeHelper.shouldShutdown(config, at(Calendar.WEDNESDAY, 23, 0)));
        assertEquals(0, OnOffTimeHelper.getNextBootTime(config, at(Calendar.WEDNESDAY, 23, 0)));
    }

    @Test
    public void weeklyShutdownAndNextBootFollowTheDays() {
        PowerOnOffConfig config = new PowerOnOffConfig();
        config.setMode(2);
        config.getOnOffByWeek().setWednesday(day(false, false, pair(8, 18)));
        config.getOnOffByWeek().setThursday(day(false, true));
        config.getOnOffByWeek().setFriday(day(true, false));
        // 09:00 is inside Wednesday's 8–18 pair; 19:00 is after it; Thursday is all-day off, so
        // noon shuts down; Friday is all-day on, so 03:00 stays on.
        assertFalse(OnOffTimeHelper.shouldShutdown(config, at(Calendar.WEDNESDAY, 9, 0)));
        assertTrue(OnOffTimeHelper.shouldShutdown(config, at(Calendar.WEDNESDAY, 19, 0)));
        assertTrue(OnOffTimeHelper.shouldShutdown(config, at(Calendar.THURSDAY, 12, 0)));
        assertFalse(OnOffTimeHelper.shouldShutdown(config, at(Calendar.FRIDAY, 3, 0)));
        // Wednesday 19:00 -> Friday 00:00 (all day on) = 29 h
        assertEquals(29 * H, OnOffTimeHelper.getNextBootTime(config, at(Calendar.WEDNESDAY, 19, 0)));
    }

    @Test
    public void savedListsRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        // Unlike the power config, the on/off list loads as null when nothing was saved.
        assertNull(ConfigSaveHelper.loadOnOffList(app));
        // These models hold times as "HH:mm:ss" strings, not seconds.
        ConfigSaveHelper.saveOnOffList(app, Arrays.asList(new OnOffItemModel("08:00:00", "12:00:00")));
        List<OnOffItemModel> screen = ConfigSaveHelper.loadOnOffList(app);
        assertEquals("12:00:00", screen.get(0).getEndTime());

        OnRebootItemModel reboot = new OnRebootItemModel("03:00:00");
        // Only Monday is flagged, so Tuesday must load as false.
        reboot.setWeek(true);
        reboot.setPlayOnMonday(true);
        ConfigSaveHelper.saveRebootList(app, Arrays.asList(reboot));
        OnRebootItemModel loaded = ConfigSaveHelper.loadRebootList(app).get(0);
        assertEquals("03:00:00", loaded.getRebootTime());
        assertTrue(loaded.isWeek() && loaded.isPlayOnMonday() && !loaded.isPlayOnTuesday());

        // The delay model is saved as enabled with a delay of 5, and the 5 must come back.
        ConfigSaveHelper.saveDelayStartModel(app, new DelayStartModel(true, 5));
        assertEquals(5, ConfigSaveHelper.loadDelayStartModel(app).getDelayStartTime());
        assertTrue(ConfigSaveHelper.testRW(app));
    }

    @Test
    public void boardTypeComesFromTheModelProperty() throws Exception {
        // "3566S" maps to HD_3566S with the new partition layout, "A40S" to HD_40S without it, and
        // an unknown name to Unknown with no MCU.
        Board.setUp("3566S");
        assertEquals(DeviceType.HD_3566S, DeviceProperties.getDeviceType());
        assertTrue(DeviceProperties.isNewPartition());
        Board.setUp("A40S");
        assertEquals(DeviceType.HD_40S, DeviceProperties.getDeviceType());
        assertFalse(DeviceProperties.isNewPartition());
        Board.setUp("nothing");
        assertEquals(DeviceType.Unknown, DeviceProperties.getDeviceType());
        assertFalse(DeviceProperties.isSupportMcu());
    }

    @Test
    public void rootCommandsGoToTheSuStandIn() throws Exception {
        // executeSu takes several commands; they appear in Board.suLog in the order given, and the
        // exit code is 0.
        CommandLine.ExecuteResult result = CommandLine.executeSu("echo one", "sync");
        assertEquals(0, result.exitCode);
        assertEquals(Arrays.asList("echo one", "sync"), Board.suLog());
        // execute runs a real shell, and the output keeps the trailing newline.
        assertEquals("hi\n", CommandLine.execute("echo hi").output);
    }

    @Test(timeout = 20000)
    public void aShellWithMoreOutputThanAPipeHoldsEnds() {
        // Each seq writes 100000 lines (588895 bytes), far more than a typical 64 KiB pipe buffer,
        // to stdout and to stderr; both must be drained while the shell runs, or it blocks and the
        // 20 s timeout fails the test.
        CommandLine.ExecuteResult result = CommandLine.execute("seq 1 100000", "seq 1 100000 >&2", "echo end");
        assertEquals(0, result.exitCode);
        assertTrue(result.output.startsWith("1\n2\n") && result.output.endsWith("100000\nend\n"));
        // Stderr is collected separately in errorMsg, in full up to its last line.
        assertTrue(result.errorMsg.endsWith("99999\n100000\n"));
    }
}
