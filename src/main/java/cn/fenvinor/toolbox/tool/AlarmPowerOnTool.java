/*
 * Schedules the device's next automatic power-on a given number of seconds ahead, trying an MCU
 * boot timer first and otherwise a hardware RTC alarm set through root shell commands. The RTC
 * path first copies system time into the hardware clock, then passes the target date and time to
 * setalarm_pwron, with time zone, device node and argument list chosen by device type. A static
 * flag remembers once an RTC voltage outage has been read over I2C. That flag both forces the MCU
 * path and rules out the RTC alarm. Zero seconds clears the alarm instead of setting one.
 */
package cn.fenvinor.toolbox.tool;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.LogHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmPowerOnTool {
    private static final String TAG = "AlarmPowerOnTool";

    /**
     * Tries up to attempts + 1 times on each path, sleeping retryInterval milliseconds before
     * every retry: with attempts 2 and retryInterval 500 that is at most three tries and one
     * second of sleep per path. The MCU path runs when the stored MCU-timer switch is on or an
     * outage is known, and returns true on the first accepted timer; otherwise control falls
     * through to the RTC alarm.
     */
    public static boolean setBootAlarmOrTimer(int seconds, int attempts, int retryInterval) {
        final boolean rtcVoltageOutage = checkIfRtcVoltageOutage();
        final LcdMcuManager mgr = LcdMcuManager.getInstance();
        final boolean enableMcuTimer = mgr.isEnableMcuBootTimer();
        if (enableMcuTimer || rtcVoltageOutage) {
            int mcuVersion = 0;
            for (int i = 0; i < attempts + 1; i++) {
                if (i > 0) {
                    SystemClock.sleep(retryInterval);
                }
                // The version is fetched again until it is positive. A version below 40 with MCU
                // type 0 abandons the MCU path at once, leaving only the RTC path.
                if (mcuVersion <= 0) {
                    mcuVersion = mgr.loadMcuVersion();
                    int mcuType = mgr.i2cGetMcuType();
                    if (mcuVersion <= 0) {
                        continue;
                    }
                    if (mcuVersion < 40 && mcuType == 0) {
                        break;
                    }
                }
                if (mgr.setMcuBootTimer(seconds)) return true;
            }
        }

        // With an outage the RTC alarm is not attempted, even if every MCU try failed.
        if (rtcVoltageOutage) {
            LogHelper.print("can not set alarm power on because rtc voltage outage.");
            return false;
        }

        if (!isAlarmPwrOnSupported()) {
            return false;
        }
        for (int i = 0; i < attempts + 1; i++) {
            if (i > 0) {
                SystemClock.sleep(retryInterval);
            }
            if (setAlarmPwrOn(seconds)) {
                // These two device types skip the register dump after success.
                if(DeviceProperties.getDeviceType() != DeviceType.HD_811V
                        && DeviceProperties.getDeviceType() != DeviceType.HD_352C){
                        printRtcInfo();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * RTC power-on alarms are attempted only on Android 7.0 (API 24) and later.
     */
    private static boolean isAlarmPwrOnSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Writes system time to the hardware clock with hwclock -w. HD_40S uses rtc0 in UTC, or
     * busybox hwclock without -u when its model is 40X. The other listed types use rtc0 in UTC,
     * and any unlisted type writes rtc1 without -u. Success is a zero exit code from the su
     * command.
     */
    private static boolean setRtcHwClock() {
        String cmd = "hwclock -w -u -f /dev/rtc0";
        int deviceType = DeviceProperties.getDeviceType();
        if (deviceType == DeviceType.HD_40S) {
            final String model = DeviceProperties.getDeviceModel();
            if ("40X".equals(model)) {
                cmd = "busybox hwclock -w -f /dev/rtc0";
            }
        } else if (deviceType != DeviceType.HD_972S
                && deviceType != DeviceType.HD_3288S
                && deviceType != DeviceType.HD_3566S
                && deviceType != DeviceType.HD_3399F
                && deviceType != DeviceType.HD_3568S
                && deviceType != DeviceType.HD_3568V
                && deviceType != DeviceType.HD_133T
                && deviceType != DeviceType.HD_133M
                && deviceType != DeviceType.HD_M8D
                && deviceType != DeviceType.HD_811V
                && deviceType != DeviceType.HD_352C) {
            cmd = "hwclock -w -f /dev/rtc1";
        }
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        Log.d(TAG, cmd + "\n" + res);
        return res.exitCode == 0;
    }

    /**
     * Zero seconds only clears the RTC alarm bit and reports success without checking the write.
     * Otherwise the hardware clock is synced first, and a failed sync returns false, so no alarm
     * is written.
     */
    private static boolean setAlarmPwrOn(int seconds) {
        if (seconds == 0) {
            setClearRtcPowerOnOff();
            return true;
        }
        if (!setRtcHwClock()) return false;
        final int deviceType = DeviceProperties.getDeviceType();
        final String model = DeviceProperties.getDeviceModel();
        Calendar calendar = Calendar.getInstance();
        // These types compute the target in GMT; all others use the default time zone.
        if (deviceType == DeviceType.HD_40S
                || deviceType == DeviceType.HD_972S
                || deviceType == DeviceType.HD_3288S
                || deviceType == DeviceType.HD_3566S
                || deviceType == DeviceType.HD_3568S
                || deviceType == DeviceType.HD_3568V
                || deviceType == DeviceType.HD_3399F
                || deviceType == DeviceType.HD_133T
                || deviceType == DeviceType.HD_133M
                || deviceType == DeviceType.HD_811V
                || deviceType == DeviceType.HD_352C
                || deviceType == DeviceType.HD_M8D) {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendar.add(Calendar.SECOND, seconds);

        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so a January target is sent as month 0.
        final int month = calendar.get(Calendar.MONTH);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        final int dayOfMonth = calendar.get(Calendar.DATE);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        // Seconds below 30 drop to zero and the rest are kept: a target of 10:15:20 is sent as
        // 10:15:00, while 10:15:45 stays at 45.
        if (sec < 30) {
            sec = 0;
        }

        String cmd;
        // HD_40S model 40X and unlisted types get six arguments. The listed types also get a
        // weekday, where Calendar's Sunday=1 becomes 0, so Saturday is 6.
        if ((deviceType == DeviceType.HD_40S && !"40X".equals(model))
                || deviceType == DeviceType.HD_972S
                || deviceType == DeviceType.HD_3288S
                || deviceType == DeviceType.HD_3566S
                || deviceType == DeviceType.HD_3399F
                || deviceType == DeviceType.HD_3568S
                || deviceType == DeviceType.HD_3568V
                || deviceType == DeviceType.HD_133T
                || deviceType == DeviceType.HD_133M
                || deviceType == DeviceType.HD_811V
                || deviceType == DeviceType.HD_352C
                || deviceType == DeviceType.HD_M8D) {
            cmd = "setalarm_pwron " + sec + " " + min + " " + hour + " "
                    + dayOfMonth + " " + month + " " + year + " " + (dayOfWeek - 1);
        } else {
            cmd = "setalarm_pwron " + sec + " " + min + " " + hour + " "
                    + dayOfMonth + " " + month + " " + year;
        }
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        Log.d(TAG, cmd + "\n" + res);
        return res.exitCode == 0;
    }

    /**
     * Sticky flag: once set it stays true for the life of the process, and later checks skip the
     * I2C read.
     */
    private static boolean sRtcVoltageOutage;

    /**
     * Synchronized so that concurrent callers share one detection. On first detection the hardware
     * clock is rewritten from system time. A failed I2C read counts as no outage, and the read is
     * tried again on the next call.
     */
    public static synchronized boolean checkIfRtcVoltageOutage() {
        if (!sRtcVoltageOutage && isRtcVoltageOutage()) {
            sRtcVoltageOutage = true;
            LogHelper.print("detected rtc voltage outage.");
            setRtcHwClock();
        }
        return sRtcVoltageOutage;
    }


    /**
     * Read-modify-write of register 0x01 on I2C device 0x51: only bit 1 is cleared, and the other
     * bits are written back as read. Nothing is written when the bus number is negative or the
     * read fails.
     */
    private static void setClearRtcPowerOnOff() {
        final int rtcI2cBus = DeviceProperties.getRtcI2CBus();
        if (rtcI2cBus < 0) return;
        final String cmd = "i2cget -f -y " + rtcI2cBus + " 0x51 0x01";
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        if (res.exitCode != 0) {
            Log.d(TAG, cmd + "\n" + res);
            return;
        }
        Log.d(TAG, cmd + "\n" + res.output);
        int controlStatus = parseHexNumber(res.output, 0);
        controlStatus &= ~0x02;// clear bit[1], to set 0
        final String cmd2 = "i2cset -f -y " + rtcI2cBus + " 0x51 0x01 " + controlStatus;

        CommandLine.executeSu(cmd2);
    }

    /**
     * Outage means bit 7 of register 0x02 is set: a read of 0x9a (154) gives true, and 0x1a gives
     * false. A negative bus or a failed read returns false.
     */
    private static boolean isRtcVoltageOutage() {
        final int rtcI2cBus = DeviceProperties.getRtcI2CBus();
        if (rtcI2cBus < 0) return false;
        final String cmd = "i2cget -f -y " + rtcI2cBus + " 0x51 0x02";
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        if (res.exitCode != 0) {
            Log.d(TAG, cmd + "\n" + res);
            return false;
        }
        Log.d(TAG, cmd + "\n" + res.output);
        int voltageOutage = parseHexNumber(res.output, 0);
        return ((voltageOutage >> 7) & 0x01) == 1;
    }

    private static void printRtcInfo() {
        final int rtcI2cBus = DeviceProperties.getRtcI2CBus();
        if (rtcI2cBus < 0) return;
        final String cmd = "i2cdump -f -y " + rtcI2cBus + " 0x51";
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        if (res.exitCode == 0) {
            LogHelper.print(cmd + "\n" + res.output);
        } else {
            LogHelper.print(cmd + "\n" + res);
        }
    }

    /**
     * Accepts an optional 0x prefix and surrounding whitespace: "0x9a\n" gives 154. Null or
     * non-hex output, such as "Error", yields defValue.
     */
    private static int parseHexNumber(String output, int defValue) {
        try {
            String str = output.trim();
            if (str.startsWith("0x")) {
                str = str.substring(2);
            }
            return Integer.parseInt(str, 16);
        } catch (Exception ignored) {
        }
        return defValue;
    }
}
