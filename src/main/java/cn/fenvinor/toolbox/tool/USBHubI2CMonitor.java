/*
 * Runs a background loop that lists USB devices every 3 seconds with a root lsusb. For each of
 * seven expected vendor:product IDs missing from that listing, it writes a fixed value to a
 * register of the device at address 0x5a on I2C bus 7. getInstance returns one shared monitor, and
 * start launches the loop thread, which has no exit path.
 */
package cn.fenvinor.toolbox.tool;

import android.os.SystemClock;
import android.util.Log;

import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.CommandLine.ExecuteResult;

/**
 * USB HUB I2C监控
 */
public final class USBHubI2CMonitor {

    private static final String TAG = "USBHubI2CMonitor";

    private static final int I2C_LOOP_INTERVAL = 3000; // 3s循环一次

    /**
     * Set only by start; once this thread has died, the next start call replaces it.
     */
    private Thread mMonitorThread;

    private static volatile USBHubI2CMonitor sInstance = null;
    public static USBHubI2CMonitor getInstance() {
        if (sInstance == null) {
            synchronized (USBHubI2CMonitor.class) {
                if (sInstance == null) {
                    sInstance = new USBHubI2CMonitor();
                }
            }
        }

        return sInstance;
    }

    private USBHubI2CMonitor() {
    }


    /**
     * Does nothing while the thread is alive. Each pass catches every exception from the check, so
     * a failure never ends the loop, and then sleeps for the interval regardless.
     */
    public void start() {
        if (mMonitorThread == null || !mMonitorThread.isAlive()) {
            Runnable runnable = () -> {
                //noinspection InfiniteLoopStatement
                for (;;) {
                    try {
                        checkI2CState();
                    } catch (Exception ignored) {
                    }

                    SystemClock.sleep(I2C_LOOP_INTERVAL);
                }
            };
            mMonitorThread = new Thread(runnable);
            mMonitorThread.setName("USBHubI2CMonitor");
            mMonitorThread.start();
        }
    }

    /**
     * Each ID is a separate substring test on the lsusb text, so one pass may write for several
     * modules, and nothing is written when every ID is present. Writes go to register 0x00 or
     * 0x0a, each missing ID with its own value. A failing lsusb only logs an error.
     */
    private void checkI2CState() {
        ExecuteResult executeResult = CommandLine.executeSu("lsusb");
        if (executeResult.exitCode == 0) {
            String usbInfo = executeResult.output;
            Log.d(TAG, "lsUsbInfo------>\n" + usbInfo);

            if (!usbInfo.contains("1a40:0201")){                    //USB_MODULE
                ExecuteResult usbModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x0a 0xFF");
                Log.d(TAG, "usbModule------>" + usbModule);
            }
            if (!usbInfo.contains("20b1:6211")){                    //AUDIO_MODULE
                ExecuteResult audioModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x00 0x1");
                Log.d(TAG, "audioModule------>" + audioModule);
            }
            if (!usbInfo.contains("261a:0011")){                    //ID_CARD_MODULE
                ExecuteResult idCardModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x00 0x2");
                Log.d(TAG, "iDCardModule------>" + idCardModule);
            }
            if (!usbInfo.contains("114d:8589")){                    //CAMERA_MODULE
                ExecuteResult cameraModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x0a 0x1");
                Log.d(TAG, "cameraModule------>" + cameraModule);
            }
            if (!usbInfo.contains("28ed:2043")){                    //FINGER_PRINT_MODULE
                ExecuteResult fingerprintModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x0a 0x2");
                Log.d(TAG, "fingerprintModule------>" + fingerprintModule);
            }
            if (!usbInfo.contains("00ff:6559")){                    //ENCRYPTION_MODULE
                ExecuteResult encryptionModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x0a 0x3");
                Log.d(TAG, "encryptionModule------>" + encryptionModule);
            }
            if (!usbInfo.contains("222a:0001")){                    //TP_MODULE
                ExecuteResult tpModule = CommandLine.executeSu("i2cset -f -y 7 0x5a 0x0a 0x4");
                Log.d(TAG, "tpModule------>" + tpModule);
            }
        }else {
            Log.e(TAG, "lsusb查询PID/VID失败");
        }
    }
}
