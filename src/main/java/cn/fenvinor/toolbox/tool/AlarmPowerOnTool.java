package cn.fenvinor.toolbox.tool;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.LogHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmPowerOnTool {
    private static final String TAG = "AlarmPowerOnTool";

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
                if(DeviceProperties.getDeviceType() != 14
                        && DeviceProperties.getDeviceType() !=15){
                        printRtcInfo();
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isAlarmPwrOnSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static boolean setRtcHwClock() {
        String cmd = "hwclock -w -u -f /dev/rtc0";
        int deviceType = DeviceProperties.getDeviceType();
        if (deviceType == 4) {
            final String model = DeviceProperties.getDeviceModel();
            if ("40X".equals(model)) {
                cmd = "busybox hwclock -w -f /dev/rtc0";
            }
        } else if (deviceType != 5
                && deviceType != 6
                && deviceType != 7
                && deviceType != 9
                && deviceType != 8
                && deviceType != 12
                && deviceType != 10
                && deviceType != 11
                && deviceType != 13
                && deviceType != 14
                && deviceType != 15) {
            cmd = "hwclock -w -f /dev/rtc1";
        }
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        Log.d(TAG, cmd + "\n" + res);
        return res.exitCode == 0;
    }

    private static boolean setAlarmPwrOn(int seconds) {
        if (seconds == 0) {
            setClearRtcPowerOnOff();
            return true;
        }
        if (!setRtcHwClock()) return false;
        final int deviceType = DeviceProperties.getDeviceType();
        final String model = DeviceProperties.getDeviceModel();
        Calendar calendar = Calendar.getInstance();
        if (deviceType == 4
                || deviceType == 5
                || deviceType == 6
                || deviceType == 7
                || deviceType == 8
                || deviceType == 12
                || deviceType == 9
                || deviceType == 10
                || deviceType == 11
                || deviceType == 14
                || deviceType == 15
                || deviceType == 13) {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendar.add(Calendar.SECOND, seconds);

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day_week = calendar.get(Calendar.DAY_OF_WEEK);
        final int day_month = calendar.get(Calendar.DATE);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        if (sec < 30) {
            sec = 0;
        }

        String cmd;
        if ((deviceType == 4 && !"40X".equals(model))
                || deviceType == 5
                || deviceType == 6
                || deviceType == 7
                || deviceType == 9
                || deviceType == 8
                || deviceType == 12
                || deviceType == 10
                || deviceType == 11
                || deviceType == 14
                || deviceType == 15
                || deviceType == 13) {
            cmd = "setalarm_pwron " + sec + " " + min + " " + hour + " "
                    + day_month + " " + month + " " + year + " " + (day_week - 1);
        } else {
            cmd = "setalarm_pwron " + sec + " " + min + " " + hour + " "
                    + day_month + " " + month + " " + year;
        }
        final CommandLine.ExecuteResult res = CommandLine.executeSu(cmd);
        Log.d(TAG, cmd + "\n" + res);
        return res.exitCode == 0;
    }

    private static boolean sRtcVoltageOutage;

    public static synchronized boolean checkIfRtcVoltageOutage() {
        if (!sRtcVoltageOutage && isRtcVoltageOutage()) {
            sRtcVoltageOutage = true;
            LogHelper.print("detected rtc voltage outage.");
            setRtcHwClock();
        }
        return sRtcVoltageOutage;
    }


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
