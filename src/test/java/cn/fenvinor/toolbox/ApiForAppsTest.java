/*
 * Drives the app's binder interface and its timer broadcasts on a Robolectric board, and checks
 * what each call returns and what ConfigSaveHelper then loads back from storage. Before every
 * test, setUp resets the board and creates the application. It then builds ToolBoxService, runs
 * its onCreate and wraps the binder from onBind, so tests call the service through
 * IToolBoxService. Config tests pass JSON strings to setConfig and read getConfig back with Gson
 * into SdkConfigs types. The broadcast test sends intents and drains the main looper before
 * reading the stored config.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;

import cn.fenvinor.toolbox.model.aidl.SdkConfigs;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.service.ToolBoxService;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;

import com.google.gson.Gson;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The API for other apps: the bound IToolBoxService and the MachineReceiver broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class ApiForAppsTest {
    /**
     * The application from Board.app; stored configs are loaded from it to check what the service
     * and the receivers saved.
     */
    private Application mApp;
    /**
     * The tests expect these return codes: 0 when accepted, 1 for a refused key or value, and -1
     * when the APK file is missing.
     */
    private IToolBoxService mApi;

    @Before
    public void setUp() throws Exception {
        // Must come before Board.app: it loads the board properties and resets the su and logcat
        // logs that this test reads.
        Board.setUp(null);
        mApp = Board.app();
        // The same intent goes to buildService and to onBind, so the service sees the action a
        // client binds with.
        Intent bind = new Intent("cn.fenvinor.toolbox.action.TOOLBOX_SERVICE").setPackage(mApp.getPackageName());
        // create() runs onCreate before onBind, and asInterface turns the returned binder into the
        // interface the tests call.
        mApi = IToolBoxService.Stub.asInterface(Robolectric.buildService(ToolBoxService.class, bind).create().get().onBind(bind));
    }

    /**
     * A week that leaves out five days and gives Monday's timed mode no times.
     */
    private static final String PARTIAL_WEEK = "{\"mode\":2,\"weeklySchedule\":{\"monday\":{\"dailyMode\":0},"
            + "\"tuesday\":{\"dailyMode\":0,\"onOffTimes\":[{\"on\":\"08:00\",\"off\":\"18:00\"}]}}}";

    @Test
    public void powerAndScreenConfigsRoundTrip() throws Exception {
        // A full week in timed mode 2: Monday has one on/off pair and each other day has only a
        // daily mode of 1 or 2.
        String week = "{\"mode\":2,\"weeklySchedule\":{"
                + "\"monday\":{\"dailyMode\":0,\"onOffTimes\":[{\"on\":\"08:00\",\"off\":\"18:00\"}]},"
                + "\"tuesday\":{\"dailyMode\":1},\"wednesday\":{\"dailyMode\":2},\"thursday\":{\"dailyMode\":1},"
                + "\"friday\":{\"dailyMode\":1},\"saturday\":{\"dailyMode\":2},\"sunday\":{\"dailyMode\":2}}}";
        // These checks are written against API version 1.
        assertEquals(1, mApi.getApiVersion());
        assertEquals(0, mApi.setConfig(SdkConfigs.POWER_ON_OFF, week));
        // Gson maps getConfig's JSON onto PowerOnOffInfo, so a field name that differs on either
        // side would read back as null here.
        SdkConfigs.PowerOnOffInfo power = new Gson().fromJson(mApi.getConfig(SdkConfigs.POWER_ON_OFF), SdkConfigs.PowerOnOffInfo.class);
        assertEquals(2, power.mode);
        assertEquals("18:00", power.weeklySchedule.monday.onOffTimes.get(0).off);
        assertEquals(1, power.weeklySchedule.tuesday.dailyMode);
        assertEquals(2, power.weeklySchedule.sunday.dailyMode);
        // Mode 3 is outside what setConfig takes, so it answers 1.
        assertEquals(1, mApi.setConfig(SdkConfigs.POWER_ON_OFF, "{\"mode\":3}"));
        // A week with days left out and a timed Monday with no times is still accepted.
        assertEquals(0, mApi.setConfig(SdkConfigs.POWER_ON_OFF, PARTIAL_WEEK));
        // Sunday is absent from PARTIAL_WEEK and reads back from the stored config as an empty
        // day.
        assertTrue(ConfigSaveHelper.loadPowerOnOffConfig(mApp).getOnOffByWeek().getDayOfWeek("Sun").isEmpty());

        // Screen times carry seconds (HH:mm:ss), and mode 1 takes a daily list.
        assertEquals(0, mApi.setConfig(SdkConfigs.SCREEN_ON_OFF,
                "{\"mode\":1,\"dailySchedule\":[{\"on\":\"07:30:00\",\"off\":\"21:00:00\"}]}"));
        SdkConfigs.ScreenOnOffInfo screen = new Gson().fromJson(mApi.getConfig(SdkConfigs.SCREEN_ON_OFF), SdkConfigs.ScreenOnOffInfo.class);
        assertEquals(1, screen.mode);
        assertEquals("07:30:00", screen.dailySchedule.get(0).on);
        // The end time is checked in the stored list as well, not only in what getConfig returns.
        assertEquals("21:00:00", ConfigSaveHelper.loadOnOffList(mApp).get(0).getEndTime());
    }

    @Test
    public void installAndStartRunsPmAndAm() throws Exception {
        // An empty file is enough, because the test checks only the su commands and not a real
        // install.
        File apk = new File(mApp.getFilesDir(), "demo.apk");
        apk.createNewFile();
        String json = "{\"apkPath\":\"" + apk.getAbsolutePath() + "\",\"packageName\":\"com.demo\",\"activityName\":\"com.demo.Main\"}";
        assertEquals(0, mApi.setConfig("installAndStart", json));
        // The APK path is quoted in the pm command, with -r and -d as flags.
        assertTrue(Board.suLog().contains("pm install -r -d '" + apk.getAbsolutePath() + "'"));
        // The start target is written as package/activity inside quotes.
        assertTrue(Board.suLog().contains("am start 'com.demo/com.demo.Main'"));
        // A path with no file behind it gives -1, not the 1 used for refused keys.
        assertEquals(-1, mApi.setConfig("installAndStart", json.replace("demo.apk", "missing.apk")));
    }

    @Test
    public void unknownKeysAreRefused() throws Exception {
        // setConfig answers an unknown key with 1, while getConfig throws instead.
        assertEquals(1, mApi.setConfig("noSuchKey", "1"));
        try {
            mApi.getConfig("noSuchKey");
            fail("no error for an unknown key");
        } catch (RemoteException expected) {
            // The exception carries the fixed Parameter_Error message.
            assertEquals("Parameter_Error", expected.getMessage());
        }
    }

    @Test
    public void timerBroadcastsSaveTheConfig() {
        mApp.sendBroadcast(new Intent("com.android.toolbox.TIMER_SWITCH")
                .putExtra("isTurnOn", true).putExtra("BootTime", "08:00:00").putExtra("ShutdownTime", "20:30:00"));
        // Receivers run on the main looper, so it is drained before the saved config is read.
        Ui.idle();
        PowerOnOffConfig saved = ConfigSaveHelper.loadPowerOnOffConfig(mApp);
        assertEquals(1, saved.getMode());
        // Off times are stored in seconds since midnight: 20:30:00 becomes 20*3600+30*60 = 73800.
        assertEquals(20 * 3600 + 30 * 60, saved.getOnOffTimes().get(0).getOff());

        // isTurnOn false with no times sets the mode to 0.
        mApp.sendBroadcast(new Intent("com.android.toolbox.TIMER_SWITCH").putExtra("isTurnOn", false));
        Ui.idle();
        assertEquals(0, ConfigSaveHelper.loadPowerOnOffConfig(mApp).getMode());

        // bootTimeJson takes the same JSON as setConfig; here the times are HH:mm with no seconds.
        mApp.sendBroadcast(new Intent("com.android.toolbox.TIMER_SWITCH_MODE").putExtra("bootTimeJson",
                "{\"mode\":1,\"dailySchedule\":[{\"on\":\"09:00\",\"off\":\"17:00\"}]}"));
        Ui.idle();
        saved = ConfigSaveHelper.loadPowerOnOffConfig(mApp);
        assertEquals(1, saved.getMode());
        // 09:00 is stored as 9*3600 = 32400 seconds.
        assertEquals(9 * 3600, saved.getOnOffTimes().get(0).getOn());

        mApp.sendBroadcast(new Intent("com.android.toolbox.TIMER_SWITCH_MODE").putExtra("bootTimeJson", PARTIAL_WEEK));
        Ui.idle();
        saved = ConfigSaveHelper.loadPowerOnOffConfig(mApp);
        assertEquals(2, saved.getMode());
        // Tuesday's 18:00 off time is 64800 seconds; getDayOfWeek takes the short names Mon, Tues
        // and Sun.
        assertEquals(18 * 3600, saved.getOnOffByWeek().getDayOfWeek("Tues").getOnOffTimes().get(0).getOff());
        // Monday had dailyMode 0 but no times, and it reads back as empty.
        assertTrue(saved.getOnOffByWeek().getDayOfWeek("Mon").isEmpty());
        assertTrue(saved.getOnOffByWeek().getDayOfWeek("Sun").isEmpty());
    }
}
