/*
 * A long-running started service that turns the screen on and off on a schedule or by infrared
 * presence. It also shuts the device down with a wake-up alarm armed, reboots at set times, and
 * mutes music while the screen is off. onStartCommand starts one monitor thread, which waits out
 * early boot, loads the configs with retries, then wakes once a second to run the screen, power
 * and reboot checks under mMainLock. EventBus events swap in new configs at runtime under the same
 * lock. Broadcast receivers reset the shutdown and alarm timers when the clock jumps and switch
 * the music mute on screen off and on.
 */
package cn.fenvinor.toolbox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.PushAccountModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.model.event.StorageChangedEvent;
import cn.fenvinor.toolbox.tool.AlarmPowerOnTool;
import cn.fenvinor.toolbox.tool.GlobalContext;
import cn.fenvinor.toolbox.util.AndroidUtils;
import cn.fenvinor.toolbox.util.CmdUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.CommonTools;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.EventBusHelper;
import cn.fenvinor.toolbox.util.IREventReader;
import cn.fenvinor.toolbox.util.LogHelper;
import cn.fenvinor.toolbox.util.OnOffTimeHelper;
import cn.fenvinor.toolbox.util.TimeUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingService extends Service {
    public static final int MIN_UP_TIME = 180 * 1000;
    public static final int SHUTDOWN_DELAY = 60 * 1000;
    private static final String TAG = "SettingService";
    /**
     * Tick length of the main loop, so every timer below is only checked to about one second.
     */
    private static final int LOOP_INTERVAL = 1000;
    /**
     * Pause between rounds of pushAccountLoop: 3 minutes.
     */
    private static final int PUSH_ACCOUNT_LOOP_INTERVAL = 3 * 60 * 1000;
    /**
     * Grace period before a scheduled screen-off. It is also the base of the config-load backoff:
     * 15 s, 30 s, then 60 s.
     */
    private static final int TURN_OFF_DELAY = 15 * 1000;

    /**
     * The boot alarm is recomputed at least this often (one hour) while power scheduling is on.
     */
    private static final int BOOT_ALARM_UPDATE_INTERVAL = 60 * 60 * 1000;
    /**
     * Used both as the early-boot window (60 s of uptime) and, divided to 60 seconds, as the
     * minimum lead a next boot must have before a shutdown is allowed.
     */
    private static final int BOOT_DURATION = 60 * 1000;
    /**
     * The first boot alarm is written only after 3 minutes of uptime, unless an update is forced.
     */
    private static final int BOOT_ALARM_UPDATE_DELAY = 3 * 60 * 1000;
    /**
     * Cap on the startup wait. At 55 s uptime the thread sleeps min(5 s, 10 s) = 5 s; at 20 s
     * uptime it sleeps min(40 s, 10 s) = 10 s.
     */
    private static final int SERVICE_UP_DELAY = 10 * 1000;
    /**
     * Subtracted from the IR sleep delay each time presence is seen, because presence keeps
     * re-arming the deadline.
     */
    private static final int IR_SENSOR_DELAY = 9 * 1000;

    private static final String ACTION_INFRARED_SENSOR_CLOSE = "cn.fenvinor.action.INFRARED_SENSOR_CLOSE";
    private static final String ACTION_INFRARED_SENSOR_OPEN = "cn.fenvinor.action.INFRARED_SENSOR_OPEN";
    private static final String ACTION_INFRARED_SENSOR_VALUE_CHANGE = "cn.fenvinor.action.INFRARED_SENSOR_VALUE_CHANGE";

    private static final boolean INFRARED_SENSOR_ENABLE = false;

    /**
     * Brightness written when the sensor reads "0"; MIN is written for any other reading.
     */
    public static int MAX_SENSOR_BRIGHTNESS_VALUE = 255;
    public static int MIN_SENSOR_BRIGHTNESS_VALUE = 140;

    /**
     * Floor for a non-zero IR sleep delay (15 s); delaySleepTime uses a fifth of it, 3 s, as its
     * own floor.
     */
    private static final int MIN_SLEEP_DELAY = 15 * 1000;

    /**
     * Posts toasts to the main thread, since the checks run on the monitor thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the config lists and timer fields shared by the monitor thread, the EventBus handlers
     * and onSystemTimeChanged.
     */
    private final Object mMainLock = new Object();

    private PowerOnOffConfig mPowerOnOffConfig;
    private List<OnOffItemModel> mScreenOnOffList;
    private List<OnRebootItemModel> mRebootItemModelList;
    /**
     * 1 means open and 0 means closed; set by the sensor broadcasts or read from system settings.
     */
    private int mInfraredSensorOpen = 1;
    private int mInfraredSensorValue = 1;
    /**
     * Seven days in milliseconds, 604800000, which still fits in an int.
     */
    private int mForceRebootUptime;
    /**
     * elapsedRealtime deadline of a pending shutdown; 0 means none is pending.
     */
    private long mShutDownTime;
    /**
     * elapsedRealtime of the last power config event; 0 means none arrived since start, which
     * enables the early-boot offset in checkPowerOnOff.
     */
    private long mPowerOnOffLastModified;
    /**
     * IR sleep delay in milliseconds; 0 turns IR mode off, so the scheduled screen on/off runs
     * instead.
     */
    private int mIrSleepDelayTime;
    /**
     * elapsedRealtime after which IR mode may turn the screen off; 0 means the deadline is not
     * armed yet.
     */
    private long mNextSleepTime;
    /**
     * elapsedRealtime deadline of a pending screen-off; 0 means none is pending.
     */
    private long mTurnOffScreenTime;
    /**
     * Volatile because onDestroy clears it on the main thread, and the loop reads it to decide
     * whether to keep running.
     */
    private volatile Thread mMainMonitorThread;
    private Thread mPushAccountMonitorThread;
    private boolean mPushAccountEnable;
    /**
     * -1 forces an alarm recompute on the next tick, 0 means the alarm was never written, and any
     * other value is the elapsedRealtime of the last write.
     */
    private long mBootAlarmLastUpdate;

    /**
     * Replaced as a whole by loadPushAccountConfig when a model is stored.
     */
    private int[] mDeadTimeValue = new int[3];

    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Log.d(TAG, "onReceive: " + action);
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    // Only in IR mode: a screen that was just woken by other means stays on for at
                    // least the sleep delay.
                    if (mIrSleepDelayTime > 0) {
                        delaySleepTime(mIrSleepDelayTime);
                    }
                    cancelMute();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    setMute();
                    break;
            }
        }
    };

    /**
     * Keeps a wall-clock and elapsed-time pair so that it can tell a real clock jump from drift or
     * a resync.
     */
    private final BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        // The baseline is taken when the service object is built.
        private long mSystemTime = System.currentTimeMillis();
        private long mSystemTimeRef = SystemClock.elapsedRealtime();
        private String mTimeZone = TimeZone.getDefault().getID();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Log.d(TAG, "onReceive: " + action);
            boolean timeChanged = false;
            switch (action) {
                case Intent.ACTION_TIMEZONE_CHANGED:
                    String timeZone = TimeZone.getDefault().getID();
                    // Only a real change of zone ID counts; a repeated broadcast for the same zone
                    // is ignored.
                    if (!Objects.equals(timeZone, mTimeZone)) {
                        Log.d(TAG, "time zone changed: " + mTimeZone + " -> " + timeZone);
                        timeChanged = true;
                        mTimeZone = timeZone;
                    }
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    long now = System.currentTimeMillis();
                    long ref = SystemClock.elapsedRealtime();
                    // Expected wall time if the clock had simply run on. Example: baseline
                    // 10:00:00 at elapsed 1000 s; at elapsed 1060 s the expected time is 10:01:00.
                    // A reading of 10:05:00 gives delta 240000, which is over 30000, so the change
                    // is handled.
                    long target = mSystemTime + (ref - mSystemTimeRef);
                    // The baseline moves on every broadcast, so each one is measured against the
                    // previous one.
                    mSystemTime = now;
                    mSystemTimeRef = ref;
                    long delta = Math.abs(now - target);
                    Log.d(TAG, "time changed: " + delta);
                    // small clock adjustments are ignored
                    if (delta > 30000) {
                        timeChanged = true;
                    }
                    break;
            }
            if (timeChanged) {
                onSystemTimeChanged();
            }
        }
    };

    private final BroadcastReceiver mInfraredSensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Log.d(TAG, "onReceive: " + action);
            switch (action) {
                case ACTION_INFRARED_SENSOR_CLOSE:
                    mInfraredSensorOpen = 0;
                    break;
                case ACTION_INFRARED_SENSOR_OPEN:
                    mInfraredSensorOpen = 1;
                    break;
                // Value changes are received but nothing is done with them.
                case ACTION_INFRARED_SENSOR_VALUE_CHANGE:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The monitor thread is not started here but in onStartCommand.
        EventBusHelper.register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenStateReceiver, filter);
        registerTimeChangeReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
        // SystemClock.sleep does not end early on interrupt, so the loop stops after its current
        // sleep, once it sees that the field no longer holds its thread.
        if (mMainMonitorThread != null) {
            mMainMonitorThread.interrupt();
            mMainMonitorThread = null;
        }
        // unregisterReceiver throws if a receiver is not registered; that failure is swallowed so
        // teardown still completes.
        try {
            unregisterReceiver(mScreenStateReceiver);
            unregisterReceiver(mTimeChangeReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected; the service is only ever started.
        throw new RuntimeException("Unsupported operate!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        startMainMonitorThread();
        // START_STICKY lets the system recreate the service after it is killed, and the next
        // onStartCommand restarts the loop.
        return START_STICKY;
    }

    /**
     * The plain | operator does not short-circuit, so all three loaders always run. The result is
     * true if the read/write test or any loader succeeded; the IR config has no say in it.
     */
    private boolean loadConfigs() {
        boolean success = ConfigSaveHelper.testRW(this);
        synchronized (mMainLock) {
            success |= loadScreenOnOffConfig();
            success |= loadPowerOnOffConfig();
            success |= loadRebootConfig();
            loadIrSensorConfig();
        }
        return success;
    }

    private void registerInfraredSensorReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INFRARED_SENSOR_CLOSE);
        filter.addAction(ACTION_INFRARED_SENSOR_OPEN);
        filter.addAction(ACTION_INFRARED_SENSOR_VALUE_CHANGE);
        registerReceiver(mInfraredSensorReceiver, filter);
    }

    /**
     * Toast needs a Looper thread, so it is posted to the main looper; the message depends on
     * whether the model is open, and includes the deadline when it is.
     */
    private void showPushAccountSuccessDialog(final PushAccountModel model) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (model.isOpen()) {
                Toast.makeText(this, "催账日期已更新：" + model.getDeadTime(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "催账设置已取消", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleMessage(StorageChangedEvent event) {
        Log.d(TAG, "handleMessage: StorageChangedEvent, state: " + event.getState());
    }

    private void registerTimeChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(mTimeChangeReceiver, filter);
    }

    private void onSystemTimeChanged() {
        Log.d(TAG, "onSystemTimeChanged: ");
        // Drops any pending shutdown. The -1 forces the boot alarm to be recomputed on the next
        // tick under the new clock. Taken under the lock so a running check can't overwrite it.
        synchronized (mMainLock) {
            mShutDownTime = 0;
            mBootAlarmLastUpdate = -1;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleMessage(SettingServiceEvent event) {
        Log.d(TAG, "handleMessage: SettingServiceEvent");
        synchronized (mMainLock) {
            if (event.getPowerOnOffConfig() != null) {
                Log.d(TAG, "update power on off >>");
                mPowerOnOffLastModified = SystemClock.elapsedRealtime();
                mShutDownTime = 0;
                mBootAlarmLastUpdate = -1;
                mPowerOnOffConfig = event.getPowerOnOffConfig();
            }
            if (event.isResetPowerOnAlarm()) {
                mBootAlarmLastUpdate = -1;
            }
            if (event.getScreenOnOff() != null) {
                Log.d(TAG, "update screen on off >>");
                mTurnOffScreenTime = 0;
                mScreenOnOffList = event.getScreenOnOff();
                printOnOffList(event.getScreenOnOff(), "ScreeOnOff");
            }
            if (event.getRebootModels() != null) {
                Log.d(TAG, "update reboot on off >>");
                mRebootItemModelList = event.getRebootModels();
                printRebootList(event.getRebootModels(), "Reboot");
            }
            Integer irSleepDelay = event.getIrSleepDelayTime();
            if (irSleepDelay != null) {
                Log.d(TAG, "update ir sleep delay time >> " + irSleepDelay);
                // The event carries seconds: 10 becomes 10000 ms, which setIrSleepDelayTime then
                // raises to 15000.
                setIrSleepDelayTime(irSleepDelay * 1000);
            }
        }
    }

    /**
     * Logs each range; a null list is skipped.
     */
    private void printOnOffList(List<OnOffItemModel> list, String title) {
        if (list == null) return;
        for (OnOffItemModel item : list) {
            Log.d(TAG, title + ": (" + item.getStartTime() + ", " + item.getEndTime() + ")");
        }
    }

    private void printRebootList(List<OnRebootItemModel> list, String title) {
        if (list == null) return;
        for (OnRebootItemModel item : list) {
            Log.d(TAG, title + ": (" + item.getRebootTime() + ")");
        }
    }

    private void loadInfraredSensorState() {
        Log.d(TAG, "loadInfraredSensorState: ");
        int value;
        try {
            // Settings.System.getInt without a default throws if the key is missing, and the catch
            // then falls back to 1, meaning open.
            value = Settings.System.getInt(getContentResolver(), "FenvinorInfraredSensorOpen");
        } catch (Exception e) {
            e.printStackTrace();
            value = 1;
        }
        mInfraredSensorOpen = value;
    }

    private boolean loadScreenOnOffConfig() {
        // A null list means loading failed. An empty list still counts as loaded, but
        // checkScreenOnOff skips it.
        mScreenOnOffList = ConfigSaveHelper.loadOnOffList(this);
        printOnOffList(mScreenOnOffList, "ScreenOnOff");
        return mScreenOnOffList != null;
    }

    private boolean loadPowerOnOffConfig() {
        PowerOnOffConfig config = ConfigSaveHelper.loadPowerOnOffConfig(this);
        int error = OnOffTimeHelper.checkOnOffConfig(config);
        // An invalid config is kept, but with mode 0, which checkPowerOnOff treats as power
        // scheduling being off. The return value still reports isLoaded, not validity.
        if (error != OnOffTimeHelper.ERROR_NONE) {
            Log.w(TAG, "invalid power on off config: " + error);
            config.setMode(0);
        }
        mPowerOnOffConfig = config;
        return config.isLoaded();
    }

    private boolean loadRebootConfig() {
        List<OnRebootItemModel> list = ConfigSaveHelper.loadRebootList(this);
        mRebootItemModelList = list;
        // Seven days: 7*24*60*60*1000 = 604800000 ms.
        mForceRebootUptime = 7 * 24 * 60 * 60 * 1000;
        printRebootList(list, "Reboot");
        return mRebootItemModelList != null;
    }

    private void loadIrSensorConfig() {
        // IR mode is on only when IR events can be read; the stored delay is in seconds.
        if (IREventReader.isEventAvailable()) {
            int delay = ConfigSaveHelper.getIrSleepDelayTime(this);
            Log.d(TAG, "load ir sleep delay time: " + delay + "s");
            setIrSleepDelayTime(delay * 1000);
        } else {
            setIrSleepDelayTime(0);
        }
    }

    private void loadPushAccountConfig() {
        PushAccountModel model = ConfigSaveHelper.loadPushAccountModel(this);
        // With no stored model, the previous values stay in place.
        if (model != null) {
            mPushAccountEnable = model.isOpen();
            mDeadTimeValue = model.getDeadTimeValues();
        }
    }

    private void startMainMonitorThread() {
        // Repeated onStartCommand calls reuse a live thread, so there is only ever one loop.
        if (mMainMonitorThread == null || !mMainMonitorThread.isAlive()) {
            mMainMonitorThread = new Thread(this::mainLoop);
            mMainMonitorThread.setName("MainMonitorThread");
            mMainMonitorThread.start();
        }
    }

    private void pushAccountLoop() {
        // Every 3 minutes, turns the screen off while pushAccountTakeEffect reports true.
        while (true) {
            if (pushAccountTakeEffect()) {
                if (AndroidUtils.isScreenOn(this)) {
                    CmdUtils.turnOffScreen(this);
                }
            }
            Log.d(TAG, "pushAccountLoop: +++ ");
            SystemClock.sleep(PUSH_ACCOUNT_LOOP_INTERVAL);
        }
    }

    private synchronized boolean pushAccountTakeEffect() {
        return false;
    }

    private void mainLoop() {
        long bootTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "Main loop thread is started: " + bootTime);
        // Shortly after boot, waits a bounded time before touching any config.
        if (bootTime < BOOT_DURATION) {
            SystemClock.sleep(Math.min(BOOT_DURATION - bootTime, SERVICE_UP_DELAY));
        }

        // Up to three attempts, sleeping 15 s, 30 s and then 60 s after each failure. After the
        // last failure, the loop runs with whatever did load.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                Log.d(TAG, "load config retry x " + i);
            }
            if (loadConfigs()) {
                Log.d(TAG, "config is loaded.");
                break;
            }
            SystemClock.sleep((1 << i) * TURN_OFF_DELAY);
        }

        boolean paused = false;
        // Ends once onDestroy has dropped this thread, after the current sleep and checks.
        while (mMainMonitorThread == Thread.currentThread()) {

            SystemClock.sleep(LOOP_INTERVAL);
            try {
                // While settings are being modified elsewhere, every check is skipped.
                if (GlobalContext.getInstance().isModifying()) {
                    if (!paused) {
                        paused = true;
                        Log.d(TAG, "pause timer service.");
                    }
                    continue;
                }
                synchronized (mMainLock) {
                    // On resume, pending shutdown and screen-off deadlines are dropped, so a stale
                    // deadline does not fire as soon as checks restart.
                    if (paused) {
                        paused = false;
                        mShutDownTime = 0;
                        mTurnOffScreenTime = 0;
                        Log.d(TAG, "resume timer service.");
                    }
                    // IR presence and the schedule are exclusive ways of controlling the screen.
                    if (mIrSleepDelayTime > 0) {
                        checkIrSensor();
                    } else {
                        checkScreenOnOff();
                    }
                    checkPowerOnOff();
                    checkReboot();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the sysfs sensor value: "0" maps to 0 and anything else to 1. A read failure, or a
     * null line that throws, leaves it at 1. Acts only when the value differs from the last one.
     * Example: a reading of "0" disables the USB hub and sets brightness to 255.
     */
    private void modifyBrightnessByInfraredSensorValue() {
        int currentValue = 1;
        try (BufferedReader br = new BufferedReader(new FileReader("/sys/devices/platform/infrared-sensor/value"))) {
            String brightValue = br.readLine();
            currentValue = brightValue.equals("0") ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mInfraredSensorValue != currentValue) {
            mInfraredSensorValue = currentValue;
            Log.d(TAG, "modifyBrightnessByInfraredSensorValue= " + currentValue);
            boolean isAutoBright;
            isAutoBright = (currentValue != 0);

            try {
                setUsbHubEnable(isAutoBright);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        isAutoBright ? MIN_SENSOR_BRIGHTNESS_VALUE : MAX_SENSOR_BRIGHTNESS_VALUE);
                Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
                // The change is notified so that observers of the brightness setting pick up the
                // new value.
                getContentResolver().notifyChange(uri, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same mapping as modifyBrightnessByInfraredSensorValue, but it applies the value every time,
     * without comparing it to the last one.
     */
    private void setSensorBrightness() {
        int currentValue = 1;
        try (BufferedReader br = new BufferedReader(new FileReader("/sys/devices/platform/infrared-sensor/value"))) {
            String brightValue = br.readLine();
            currentValue = brightValue.equals("0") ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "setSensorBrightness= " + currentValue + "+++max+++" + MAX_SENSOR_BRIGHTNESS_VALUE + "+++min+++" + MIN_SENSOR_BRIGHTNESS_VALUE);
        boolean isAutoBright;
        isAutoBright = (currentValue != 0);

        try {
            setUsbHubEnable(isAutoBright);
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    isAutoBright ? MIN_SENSOR_BRIGHTNESS_VALUE : MAX_SENSOR_BRIGHTNESS_VALUE);
            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUsbHubEnable(boolean isAutoBrightness) {
        // Writes "enable" or "disabled" to the hub node through su, and logs only the exit code.
        Log.d(TAG, "setUsbHubEnable: +++" + (isAutoBrightness
                ? CommandLine.executeSu("echo enable > /sys/devices/platform/pcie-control/usb_hub")
                : CommandLine.executeSu("echo disabled > /sys/devices/platform/pcie-control/usb_hub")).exitCode);
    }

    private void checkScreenOnOff() {
        if (mScreenOnOffList == null || mScreenOnOffList.isEmpty()) {
            return;
        }

        // Being inside an on-range cancels any pending screen-off.
        boolean turnOnScreen = TimeUtils.isTimeInRanges(mScreenOnOffList, TimeUtils.getCurrentTimeSeconds());
        if (turnOnScreen) {
            mTurnOffScreenTime = 0;
        }
        long delay = mTurnOffScreenTime;
        if (delay > 0) {
            delay -= SystemClock.elapsedRealtime();
            // Once a screen-off is pending, nothing else is decided until the deadline passes.
            // Example: the screen is on at a time outside every range; one tick sets the deadline
            // to now+15000, and the first tick after it turns the screen off and mutes music.
            if (delay < 0 || delay > TURN_OFF_DELAY) {
                mTurnOffScreenTime = 0;
                boolean result = CmdUtils.turnOffScreen(this);
                Log.d(TAG, "turn off screen >>> " + result);
                setMute();
            }
            return;
        }

        // Acts only when the screen state disagrees with the schedule. Turning on is immediate;
        // turning off is delayed by TURN_OFF_DELAY.
        if (AndroidUtils.isScreenOn(this) != turnOnScreen) {
            if (turnOnScreen) {
                // When pushAccountTakeEffect is true, the screen stays off even inside an
                // on-range.
                if (pushAccountTakeEffect()) {
                    return;
                }
                boolean result = CmdUtils.turnOnScreen(this);
                Log.d(TAG, "turn on screen >>> " + result);

                cancelMute();
            } else {
                Log.d(TAG, "post turn off delay.");
                mTurnOffScreenTime = SystemClock.elapsedRealtime() + TURN_OFF_DELAY;
            }
        }
    }

    /**
     * A positive delay is raised to at least 15 s, so 5000 becomes 15000; zero or a negative value
     * turns IR mode off. Clearing mNextSleepTime makes the next isOverSleepTime call re-arm the
     * deadline.
     */
    private void setIrSleepDelayTime(int delay) {
        if (delay > 0) {
            mIrSleepDelayTime = Math.max(delay, MIN_SLEEP_DELAY);
        } else {
            mIrSleepDelayTime = 0;
        }
        mNextSleepTime = 0;
    }

    private void delaySleepTime(int delay) {
        // The delay has a floor of 3000 ms. Example: with a 15000 ms sleep delay, presence passes
        // 15000-9000 = 6000, so the screen may sleep 6 s after presence is last seen.
        mNextSleepTime = SystemClock.elapsedRealtime() + Math.max(delay, MIN_SLEEP_DELAY / 5);
    }

    private boolean isOverSleepTime() {
        // The first call after a reset only arms the deadline, so it never turns the screen off at
        // once.
        if (mNextSleepTime == 0) {
            delaySleepTime(mIrSleepDelayTime);
            return false;
        }
        return SystemClock.elapsedRealtime() > mNextSleepTime;
    }

    private void checkIrSensor() {
        // Presence keeps the screen on and pushes the deadline forward; no presence, with the
        // screen on and past the deadline, turns it off.
        boolean near = IREventReader.getIrEvent();
        boolean screenOn = AndroidUtils.isScreenOn(this);
        if (near) {
            delaySleepTime(mIrSleepDelayTime - IR_SENSOR_DELAY);
            if (!screenOn) {
                boolean result = CmdUtils.turnOnScreen(this);
                Log.d(TAG, "ir turn on screen " + (result ? "success" : "fail"));
            }
        } else if (screenOn && isOverSleepTime()) {
            boolean result = CmdUtils.turnOffScreen(this);
            Log.d(TAG, "ir turn off screen " + (result ? "success" : "fail"));
        }
    }

    private void checkPowerOnOff() {
        long now = SystemClock.elapsedRealtime();
        PowerOnOffConfig config = mPowerOnOffConfig;
        // With scheduling off, the alarm is cleared (0 seconds) only when it has never been
        // written or a recompute is forced, then it is marked as updated.
        if (config == null || config.getMode() == 0) {
            if (mBootAlarmLastUpdate <= 0) {
                setNextBootTime(0);
                mBootAlarmLastUpdate = now;
            }
            return;
        }
        int timeOffset;
        Calendar calendar = Calendar.getInstance();
        // A pending shutdown is checked again at its deadline. It goes ahead only if the schedule
        // still says off and the next boot is more than 60 s away; otherwise it is dropped.
        if (mShutDownTime > 0) {
            if (SystemClock.elapsedRealtime() > mShutDownTime) {
                mShutDownTime = 0;
                boolean shutdown = OnOffTimeHelper.shouldShutdown(config, calendar);
                int seconds = OnOffTimeHelper.getNextBootTime(config, calendar);
                Log.d(TAG, "check shutdown: " + shutdown + ", next boot time: " + seconds);
                if (shutdown && seconds > BOOT_DURATION / 1000) {
                    shutdownAndBoot(seconds);
                } else {
                    Log.d(TAG, "shutdown canceled.");
                }
            }
            return;
        }
        boolean updateAlarm = false;
        // The alarm is refreshed when forced (-1), the first time after 3 minutes of uptime (0),
        // or once it is an hour old.
        if (mBootAlarmLastUpdate == -1) {
            updateAlarm = true;
        } else if (mBootAlarmLastUpdate == 0L && now > BOOT_ALARM_UPDATE_DELAY) {
            updateAlarm = true;
        } else if ((now - mBootAlarmLastUpdate) > BOOT_ALARM_UPDATE_INTERVAL) {
            updateAlarm = true;
        }
        if (updateAlarm) {
            int seconds = OnOffTimeHelper.getNextBootTime(config, calendar);
            // A non-positive result does not overwrite an alarm that was already written, except
            // on the first or a forced update.
            if (seconds > 0 || mBootAlarmLastUpdate <= 0) {
                setNextBootTime(seconds);
            }
            mBootAlarmLastUpdate = now;
        }
        // shortly after boot, keep the device up until the update delay has passed
        if (mPowerOnOffLastModified == 0 && now < 120 * 1000L) {
            // Example: at 30 s uptime the offset is 180000-30000 = 150000 ms, so no shutdown
            // happens before about 3 minutes of uptime.
            timeOffset = (int) (BOOT_ALARM_UPDATE_DELAY - now);
        } else {
            timeOffset = BOOT_DURATION;
        }
        calendar.add(Calendar.MILLISECOND, timeOffset);
        // Looks ahead by timeOffset: if the schedule says off at that point and the next boot is
        // more than 60 s away, a shutdown is armed for now+timeOffset.
        if (OnOffTimeHelper.shouldShutdown(config, calendar)) {
            int seconds = OnOffTimeHelper.getNextBootTime(config, calendar);
            if (seconds > BOOT_DURATION / 1000) {
                mShutDownTime = now + timeOffset;
                Log.d(TAG, "shutdown in " + timeOffset + "ms.");
                // Undoes the offset so that the current time can be tested.
                calendar.add(Calendar.MILLISECOND, -timeOffset);
                if (OnOffTimeHelper.shouldShutdown(config, calendar)) {
                    // The prompt is shown only when the schedule already calls for off now; with
                    // the default offset it reads 60 seconds.
                    showShutdownPrompt(timeOffset / 1000);
                }
            }
        }
    }

    private void showShutdownPrompt(int delay) {
        // Fills the "#delay#" placeholder of the prompt string with the delay in seconds.
        mHandler.post(() -> Toast.makeText(SettingService.this,
                getString(R.string.timing_shutdown_prompt).replace("#delay#", String.valueOf(delay)),
                Toast.LENGTH_LONG).show());
    }

    private void checkReboot() {
        if (mRebootItemModelList == null || mRebootItemModelList.isEmpty()) {
            return;
        }
        // A coarse range check over the whole list comes first, then each item is tested. Weekly
        // items also need the current weekday to match.
        int currentSeconds = TimeUtils.getCurrentTimeSeconds();
        int currentWeek = TimeUtils.getCurrentWeek();
        final List<OnRebootItemModel> list = mRebootItemModelList;
        if (!TimeUtils.isRebootTimeInRanges(list, currentSeconds)) {
            return;
        }
        for (OnRebootItemModel item : list) {
            if (TimeUtils.isRebootTime(item.getRebootTime(), currentSeconds)) {
                if (item.isWeek()) {
                    if (TimeUtils.hasWeekCurrentTime(item, currentWeek)) {
                        CmdUtils.reboot();
                    }
                } else {
                    CmdUtils.reboot();
                }
            }
        }
    }

    private boolean setNextBootTime(int seconds) {
        // Forwards the seconds together with the fixed arguments 2 and 1000, and reports whether
        // the alarm or timer was set.
        return AlarmPowerOnTool.setBootAlarmOrTimer(seconds, 2, 1000);
    }

    private void shutdownAndBoot(int seconds) {
        LogHelper.print("shutdown and boot after " + seconds + "s.");
        // Shuts down only when the wake-up alarm was set, so the device can power itself back on.
        if (setNextBootTime(seconds)) {
            CommonTools.shutdown(this);
        } else {
            LogHelper.print("failed to set boot timer!");
        }
    }

    private void setMute() {
        // Mutes only when music is audible, and records that in preferences so cancelMute undoes
        // only a mute this service made, even across restarts.
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != 0) {
            Log.d(TAG, "set music stream mute.");
            manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            SharedPreferences sp = getSharedPreferences("MuteSetting", Context.MODE_PRIVATE);
            sp.edit().putBoolean("executeMute", true).apply();
        }
    }

    private void cancelMute() {
        SharedPreferences sp = getSharedPreferences("MuteSetting", Context.MODE_PRIVATE);
        // Without the flag, a mute set by the user is left alone.
        boolean executeMute = sp.getBoolean("executeMute", false);
        if (executeMute) {
            Log.d(TAG, "set music stream unmute.");
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            sp.edit().remove("executeMute").apply();
        }
    }
}
