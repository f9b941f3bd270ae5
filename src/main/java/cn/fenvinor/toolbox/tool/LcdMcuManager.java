/*
 * Talks to a board microcontroller at I2C address 0x2d in one of two ways: root shell
 * i2cget/i2cset/i2cdump commands, or a framed request/reply protocol on a serial port. It reads
 * the MCU's version, type and registers, and programs a boot timer in minutes. loadMcuVersion
 * probes I2C first and then serial, and records in mComType the first transport that answers.
 * setMcuBootTimer and i2cGetMcuType branch on that field, so they send nothing until
 * loadMcuVersion has succeeded once. Serial requests are built by createPacket and each reply is
 * checked by isReplyError, with every exchange opening and closing the port itself; static helpers
 * also pick the firmware file name and flashing command per device model.
 */
package cn.fenvinor.toolbox.tool;

import android.content.Context;
import android.util.Log;

import cn.fenvinor.toolbox.MyApplication;
import cn.fenvinor.toolbox.model.McuDataModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.util.CmdUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.CommandLine.ExecuteResult;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.LogHelper;
import cn.fenvinor.toolbox.util.NativeIO;

import org.greenrobot.eventbus.EventBus;

/**
 * lcd & mcu tool
 */
public final class LcdMcuManager {

    private static final String TAG = "LcdMcuManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LcdMcuManager sInstance = null;

    //region constants

    /**
     * type of I2C
     */
    private static final int TYPE_I2C = 1;

    /**
     * type of serial
     */
    private static final int TYPE_SERIAL = 2;

    /**
     * unknown com type
     */
    private static final int TYPE_UNKNOWN = 0;

    /**
     * command get
     */
    private static final int ACTION_GET = 1;
    /**
     * Each reply code is the request action with bit 0x80 set, so 0x01 becomes 0x81 and 0x02
     * becomes 0x82; isReplyError compares a reply's second byte against these.
     */
    private static final int ACTION_GET_REPLY = 0x81;

    private static final int ACTION_SET = 2;
    private static final int ACTION_SET_REPLY = 0x82;

    /**
     * timeout for serial read
     */
    private static final int READ_TIME_OUT = 3000;

    //endregion

    private static final byte[] GET_VERSION = new byte[]{
            (byte) 0xAA,
            (byte) ACTION_GET,
            (byte) 0x00,
            (byte) 0x02,
            (byte) 0x00,
            (byte) 0xAD
    };

    /**
     * Every request uses the same frame: a 0xAA header, the action, a register address and a byte
     * count, then an optional payload and a big-endian 16-bit sum of all earlier bytes. This one
     * asks for 0x80 bytes from address 0x00; 0xAA+0x01+0x00+0x80 = 0x12B, hence the trailing 0x01
     * 0x2B.
     */
    private static final byte[] GET_ALL = new byte[]{
            (byte) 0xAA,
            (byte) ACTION_GET,
            (byte) 0x00,
            (byte) 0x80,
            (byte) 0x01,
            (byte) 0x2B
    };

    /**
     * Large enough for the biggest reply this class requests: 0x80 payload bytes plus 7 framing
     * bytes is 135.
     */
    private static final int RECEIVE_BUFFER = 512;

    private static final String FILE_HD_HEX_NAME = "HD_MCU_FW.hex";
    private static final String FILE_HD_BIN_NAME = "HD_MCU_FW.bin";
    private static final String FILE_40X_NAME = "XP_MCU_FW.bin";

    /**
     * A model of 40X gets its own binary. The listed models get the hex image, and so does any
     * model whose name contains 40S, so 40S and A40S both match. Every other model gets the HD
     * binary.
     */
    public static String getUpdateImgFileName() {
        String deviceModel = DeviceProperties.getDeviceModel();
        if ("40X".equals(deviceModel)) {
            return FILE_40X_NAME;
        } else {
            if ("3288S".equals(deviceModel)
                    || "972S".equals(deviceModel)
                    || deviceModel.contains("40S")
                    || "40M".equals(deviceModel)
                    || "3568S".equals(deviceModel)
                    || "3568V".equals(deviceModel)
                    || "3566S".equals(deviceModel)
                    || "3399F".equals(deviceModel)
                    || "133T".equals(deviceModel)
                    || "M8D".equals(deviceModel)) {
                return FILE_HD_HEX_NAME;
            } else {
                return FILE_HD_BIN_NAME;
            }
        }
    }

    /**
     * Maps the device model to a flashing command prefix: either stc8update on a model-specific
     * tty, or an I2C upgrade tool given a bus and address 0x2d. Unlisted models fall back to
     * stc8h_update. Each prefix ends with a space so an argument can be appended directly.
     */
    public static String getUpdateCommand() {
        String suCommand;
        String devModel = DeviceProperties.getDeviceModel();
        switch (devModel) {
            case "3288S":
                suCommand = "stc8update -p /dev/ttyS0 -e -f ";
                break;
            case "972S":
                suCommand = "stc8update -p /dev/ttyS2 -e -f ";
                break;
            case "40S":
            case "A40S":
            case "40M":
            case "3566S":
                suCommand = "stc8update -p /dev/ttyS5 -e -f ";
                break;
            case "3568S":
            case "3568V":
            case "133T":
                suCommand = "stc8update -p /dev/ttyS3 -e -f ";
                break;
            case "3399F":
                suCommand = "stc8update -p /dev/ttyX3 -e -f ";
                break;
            case "811V":
                suCommand = "mcu_upgrade /dev/i2c-0 0x2d ";
                break;
            case "352C":
                suCommand = "mcu_upgrade /dev/i2c-4 0x2d ";
                break;
            case "M8D":
                suCommand = "mcu-i2c-upgrade /dev/i2c-8 0x2d ";
                break;
            case "133M":
                suCommand = "mcu-i2c-upgrade /dev/i2c-1 0x2d ";
                break;
            default:
                suCommand = "/system/bin/stc8h_update ";
                break;
        }
        return suCommand;
    }

    private String mDevPath;
    /**
     * Stays TYPE_UNKNOWN until loadMcuVersion gets a positive version; from then on it decides
     * which transport setMcuBootTimer and i2cGetMcuType use.
     */
    private int mComType = TYPE_UNKNOWN;

    /**
     * In-memory copy of the persisted boot-timer switch; initConfig loads it and
     * setEnableMcuBootTimer updates it together with the stored value.
     */
    private boolean mEnableMcuBootTimer = false;

    private LcdMcuManager() {
    }

    public static LcdMcuManager getInstance() {
        if (sInstance == null) {
            synchronized (LcdMcuManager.class) {
                if (sInstance == null) {
                    sInstance = new LcdMcuManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Until this runs the switch reads as false, so isEnableMcuBootTimer reports off regardless of
     * the saved setting.
     */
    public void initConfig(Context context) {
        // region enable mcu boot timer
        mEnableMcuBootTimer = ConfigSaveHelper.isEnableMcuBootTimer(context);
        // endregion
    }

    /**
     * Tries I2C first, and if that gives null (its version read failed) falls back to serial.
     * Returns null when both fail. Unlike loadMcuVersion, this does not record which transport
     * worked.
     */
    public synchronized McuDataModel getMcuData() {
        McuDataModel mcuDataModel = getMcuDataByI2C();
        if (mcuDataModel == null) {
            mcuDataModel = getMcuDataBySerial();
        }

        return mcuDataModel;
    }

    /**
     * The first call probes I2C, then serial, and fixes whichever returns a positive version.
     * Later calls go straight to that transport and return its failure value (-1) as is. If
     * neither answers, mComType stays unknown, 0 is returned and the next call probes again.
     */
    public synchronized int loadMcuVersion() {
        if (mComType == TYPE_UNKNOWN) {
            int version = i2cGetMcuVersion();
            if (version > 0) {
                mComType = TYPE_I2C;
                return version;
            }

            version = getMcuVersionBySerial();
            if (version > 0) {
                mComType = TYPE_SERIAL;
                return version;
            }
        } else if (mComType == TYPE_I2C) {
            return i2cGetMcuVersion();
        } else if (mComType == TYPE_SERIAL) {
            return getMcuVersionBySerial();
        }

        return 0;
    }

    /**
     * Persists the switch. Turning it off also writes a zero timer, which clears the enable flag
     * on the MCU. In both cases it posts a SettingServiceEvent with the reset-power-on-alarm flag
     * set.
     */
    public void setEnableMcuBootTimer(boolean enable) {
        mEnableMcuBootTimer = enable;
        ConfigSaveHelper.setEnableMcuBootTimer(MyApplication.getApp(), enable);
        if (!enable) setMcuBootTimer(0);
        SettingServiceEvent settingServiceEvent = new SettingServiceEvent();
        settingServiceEvent.setResetPowerOnAlarm(true);
        EventBus.getDefault().post(settingServiceEvent);
    }

    /**
     * Reports on only when the device reports a valid MCU and the stored switch is set.
     */
    public boolean isEnableMcuBootTimer() {
        return DeviceProperties.isMcuValid() && mEnableMcuBootTimer;
    }

    /**
     * Dispatches on the transport found by loadMcuVersion; while that is still unknown nothing is
     * sent and false is returned. Zero minutes disables the timer and any positive value enables
     * it.
     */
    public synchronized boolean setMcuBootTimer(int minutes) {
        Log.d(TAG, "setMcuBootTimer: " + minutes);
        switch (mComType) {
            case TYPE_I2C:
                return setMcuBootTimerByI2C(minutes);
            case TYPE_SERIAL:
                return setMcuBootTimerBySerial(minutes);
        }

        return false;
    }

    /**
     * Reads register 0x00 of the device at 0x2d on the configured bus; returns -1 if the command
     * fails or its output is not hex.
     */
    public synchronized int i2cGetMcuStatus() {
        ExecuteResult result = CommandLine.executeSu("i2cget -f -y " + DeviceProperties.getMcuI2CBus() + " 0x2d 0x00");
        Log.d(TAG, "i2cGetMcuStatus: " + result.output);

        return parseResultOfI2CGet(result, -1);
    }

    /**
     * Only a failed version read (-1) yields null; a failed i2cdump still gives a model whose
     * register text is null. getVersionName receives source 0, so no XP prefix is added here.
     */
    private synchronized McuDataModel getMcuDataByI2C() {
        int mcuVersion = i2cGetMcuVersion();

        if (mcuVersion == -1) {
            return null;
        }

        String versionMcu = getVersionName(0, mcuVersion);

        String registerInfo = i2cDumpMcuRegister();
        if (registerInfo != null) {
            registerInfo = formatI2CDump(registerInfo);
        }

        McuDataModel data = new McuDataModel();
        data.setVersion(versionMcu);
        data.setRegister(registerInfo);
        data.setSupportMcuUpdate(true);

        return data;
    }

    /**
     * Splits minutes into three bytes, high to low, across registers 0x19, 0x1A and 0x1B, and sets
     * the enable flag in 0x17, all in one root shell call. For example, 1500 = 0x0005DC writes
     * 0x0, 0x5 and 0xdc. Each register is then read back separately and reassembled, and the
     * result is true only when both flag and value match. Only the low 24 bits are written, so
     * values above 0xFFFFFF never compare equal.
     */
    private synchronized boolean setMcuBootTimerByI2C(int minutes) {
        boolean enable = minutes > 0;

        int i2CBus = DeviceProperties.getMcuI2CBus();

        String command3;
        String command2;
        String command1;
        String command0;
        // On bus 7 each i2cset gets a trailing b, i2cset's explicit byte-mode argument; on other
        // buses the tool's default mode is used.
        if (i2CBus == 7) {
            command0 = "i2cset -f -y " + i2CBus + " 0x2d 0x19 0x" + Integer.toHexString((minutes >> 16) & 0xFF) + " b";
            command1 = "i2cset -f -y " + i2CBus + " 0x2d 0x1A 0x" + Integer.toHexString((minutes >> 8) & 0xFF) + " b";
            command2 = "i2cset -f -y " + i2CBus + " 0x2d 0x1B 0x" + Integer.toHexString(minutes & 0xFF) + " b";
            command3 = "i2cset -f -y " + i2CBus + " 0x2d 0x17 0x" + (enable ? 1 : 0) + " b";
        } else {
            command0 = "i2cset -f -y " + i2CBus + " 0x2d 0x19 0x" + Integer.toHexString((minutes >> 16) & 0xFF);
            command1 = "i2cset -f -y " + i2CBus + " 0x2d 0x1A 0x" + Integer.toHexString((minutes >> 8) & 0xFF);
            command2 = "i2cset -f -y " + i2CBus + " 0x2d 0x1B 0x" + Integer.toHexString(minutes & 0xFF);
            command3 = "i2cset -f -y " + i2CBus + " 0x2d 0x17 0x" + (enable ? 1 : 0);
        }

        ExecuteResult setResult = CommandLine.executeSu(command0, command1, command2, command3);
        Log.d(TAG, "i2cset result: " + setResult);

        // Readback failures here default to 0, not -1.
        int stateEnable = parseResultOfI2CGet(CommandLine.executeSu("i2cget -f -y " + i2CBus + " 0x2d 0x17"), 0);
        int stateValue1 = parseResultOfI2CGet(CommandLine.executeSu("i2cget -f -y " + i2CBus + " 0x2d 0x19"), 0);
        int stateValue2 = parseResultOfI2CGet(CommandLine.executeSu("i2cget -f -y " + i2CBus + " 0x2d 0x1A"), 0);
        int stateValue3 = parseResultOfI2CGet(CommandLine.executeSu("i2cget -f -y " + i2CBus + " 0x2d 0x1B"), 0);
        // Rebuilds the 24-bit value with register 0x19 as the high byte, so 0x00, 0x05 and 0xDC
        // give 1500.
        int state = ((stateValue1 & 0xFF) << 16) | ((stateValue2 & 0xFF) << 8) | (stateValue3 & 0xFF);

        boolean retValue = (stateEnable == (enable ? 1 : 0)) &&
                (state == minutes);

        LogHelper.print("setMcuBootTimerByI2C: " + stateEnable + ", " + state + ", " + retValue);

        return retValue;
    }

    /**
     * Register 0x01 holds the version. A failed command or non-hex output gives -1, which
     * getMcuDataByI2C treats as no I2C MCU.
     */
    private synchronized int i2cGetMcuVersion() {
        ExecuteResult executeResult = CommandLine.executeSu("i2cget -f -y " + DeviceProperties.getMcuI2CBus() + " 0x2d 0x01");
        Log.d(TAG, "i2cGetMcuVersion: " + executeResult.output);

        if (executeResult.exitCode != 0) {
            LogHelper.print("checkMcuWhenPowerOnOff: fail version \n" + executeResult.output);
        }

        return parseResultOfI2CGet(executeResult, -1);
    }

    /**
     * Over I2C this reads register 0x00; over serial it reads byte 5 of the version reply, while
     * byte 6 of the same reply is the version. Any failure gives -1, and 0 is returned while no
     * transport has been found.
     */
    public synchronized int i2cGetMcuType() {
        if (mComType == TYPE_I2C) {
            ExecuteResult executeResult = CommandLine.executeSu("i2cget -f -y " + DeviceProperties.getMcuI2CBus() + " 0x2d 0x00");
            Log.d(TAG, "i2cGetMcuType: " + executeResult.output);

            return parseResultOfI2CGet(executeResult, -1);
        } else if (mComType == TYPE_SERIAL) {
            int fd = openSerial(getDevPath());
            if (fd == -1) {
                return -1;
            }

            int version;
            try {
                int outR = NativeIO.write(fd, GET_VERSION, 0, GET_VERSION.length);
                if (outR < GET_VERSION.length) {
                    return -1;
                }

                byte[] response = new byte[RECEIVE_BUFFER];
                int inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);

                if (isReplyError(response, inR, ACTION_GET_REPLY)) {
                    return -1;
                }

                version = response[5] & 0xFF;

            } finally {
                closeSerial(fd);
            }

            return version;
        }

        return 0;
    }

    /**
     * Returns the raw i2cdump table of the device at 0x2d, or null when the command exits nonzero
     * or prints nothing.
     */
    private synchronized String i2cDumpMcuRegister() {
        ExecuteResult executeResult = CommandLine.executeSu("i2cdump -f -y " + DeviceProperties.getMcuI2CBus() + " 0x2d");
        Log.d(TAG, "i2cDumpMcuRegister:" + executeResult.output);

        if (executeResult.exitCode != 0) {
            LogHelper.print("checkMcuWhenPowerOnOff: fail \n" + executeResult.output);
        }

        if (executeResult.exitCode == 0 && executeResult.output != null) {
            return executeResult.output;
        }

        return null;
    }

    /**
     * Byte 5 of the GET_ALL reply is the source code and byte 6 the version, as in the version
     * reply. Update support is reported only for source 0 or 0x81. The register text covers the
     * payload from byte 5 up to the last two bytes read, which hold the checksum.
     */
    private synchronized McuDataModel getMcuDataBySerial() {
        int fd = openSerial(getDevPath());
        if (fd == -1) {
            return null;
        }

        try {
            int outR = NativeIO.write(fd, GET_ALL, 0, GET_ALL.length);
            if (outR < GET_ALL.length) {
                return null;
            }

            byte[] response = new byte[RECEIVE_BUFFER];
            int inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);
            Log.d(TAG, "getMcuDataBySerial: read " + inR + " bytes.");

            if (isReplyError(response, inR, ACTION_GET_REPLY)) {
                return null;
            }

            int inVer = response[5] & 0xFF;
            int mcuVer = response[6] & 0xFF;
            String inVerStr = getVersionName(inVer, mcuVer);

            McuDataModel data = new McuDataModel();
            data.setVersion(inVerStr);
            data.setRegister(formatHexData(response, 5, inR - 2));
            data.setSupportMcuUpdate(inVer == 0 || inVer == 0x81);

            return data;
        } finally {
            closeSerial(fd);
        }
    }

    /**
     * Same exchange as the serial branch of i2cGetMcuType, but returns byte 6, the version. Once
     * the port is open, finally closes it on every path.
     */
    private synchronized int getMcuVersionBySerial() {
        int fd = openSerial(getDevPath());
        if (fd == -1) {
            return -1;
        }

        int version;
        try {
            int outR = NativeIO.write(fd, GET_VERSION, 0, GET_VERSION.length);
            if (outR < GET_VERSION.length) {
                return -1;
            }

            byte[] response = new byte[RECEIVE_BUFFER];
            int inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);

            if (isReplyError(response, inR, ACTION_GET_REPLY)) {
                return -1;
            }

            version = response[6] & 0xFF;

        } finally {
            closeSerial(fd);
        }

        return version;
    }

    /**
     * Runs three exchanges on one open port: write the 24-bit timer at 0x19, write the enable flag
     * at 0x17, then read 5 bytes from 0x17 and check both. Any short write, timeout or bad reply
     * returns false at once, and finally still closes the port.
     */
    private synchronized boolean setMcuBootTimerBySerial(int minutes) {
        boolean result = false;
        int fd = openSerial(getDevPath());
        if (fd == -1) {
            return false;
        }

        try {
            byte[] response = new byte[RECEIVE_BUFFER];

            // region set time
            byte[] packetTimeSet = createPacket(ACTION_SET, 0x19, 3, minutes);
            // The SET packet is 9 bytes: 0xAA 0x02 0x19 0x03, the three value bytes high first,
            // then the two checksum bytes.
            int outR = NativeIO.write(fd, packetTimeSet, 0, packetTimeSet.length);
            if (outR < packetTimeSet.length) {
                return false;
            }

            int inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);

            if (isReplyError(response, inR, ACTION_SET_REPLY)) {
                return false;
            }

            // The flag is 1 for any positive minutes and 0 otherwise; the readback is compared
            // against this same value.
            int valueRW = (minutes > 0) ? 1 : 0;
            byte[] packetFlagSet = createPacket(ACTION_SET, 0x17, 1, valueRW);
            outR = NativeIO.write(fd, packetFlagSet, 0, packetFlagSet.length);
            if (outR < packetFlagSet.length) {
                return false;
            }

            inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);
            if (isReplyError(response, inR, ACTION_SET_REPLY)) {
                return false;
            }
            // endregion

            // region read back and check
            byte[] packetGetAll = createPacket(ACTION_GET, 0x17, 5, 0);
            // This GET frame carries no payload. The reply's payload holds registers 0x17 to 0x1B
            // in order, starting at byte 5.
            outR = NativeIO.write(fd, packetGetAll, 0, packetGetAll.length);
            if (outR < packetGetAll.length) {
                return false;
            }

            inR = NativeIO.selectRead(fd, response, READ_TIME_OUT);

            if (isReplyError(response, inR, ACTION_GET_REPLY)) {
                return false;
            }

            // parse and check
            int stateEnable = response[5] & 0xFF;
            // Byte 5 is register 0x17 (the flag) and byte 6 is 0x18; bytes 7 to 9 are 0x19 to
            // 0x1B, combined high byte first.
            int timerMinutes = ((response[7] & 0xFF) << 16) |
                    ((response[8] & 0xFF) << 8) |
                    (response[9] & 0xFF);

            result = (stateEnable == valueRW) &&
                    (timerMinutes == minutes);

            LogHelper.print("setMcuBootTimerBySerial: " + stateEnable + ", " + timerMinutes + ", " + result);
            // endregion
        } finally {
            closeSerial(fd);
        }

        return result;
    }

    /**
     * The path is resolved once and cached, even when it is empty. Only the 40S gets a
     * serial port; others cache "", and openSerial rejects that, so every serial call fails.
     */
    private String getDevPath() {
        if (mDevPath == null) {
            String ttyPort = "";
            if (DeviceProperties.getDeviceType() == DeviceType.HD_40S) {
                ttyPort = "/dev/ttyS5";
            }

            if (ttyPort != null && ttyPort.length() != 0) {
                // Widens the port's permissions through root; this runs only once per process
                // because the path is cached.
                CmdUtils.chmod777(ttyPort);
            }
            mDevPath = ttyPort;
        }

        return mDevPath;
    }

    // region static tool functions

    private static int openSerial(String path) {
        // An empty path, which getDevPath caches for models without a port, fails before any
        // device is opened.
        if (path == null || path.length() == 0) {
            return -1;
        }

        // 258 = O_RDWR | O_NOCTTY
        int fd = NativeIO.open(path, NativeIO.O_RDWR | NativeIO.O_NOCTTY);
        // Descriptor 0 is rejected along with negative values.
        if (fd <= 0) {
            return -1;
        }

        // Configures 115200 baud, 8 data bits, 1 stop bit and no parity, closing the descriptor if
        // that fails. Callers therefore get either a configured open fd or -1.
        if (!NativeIO.initSerial(fd, 115200, 8, 1, 'n')) {
            NativeIO.close(fd);
            return -1;
        }

        return fd;
    }

    private static void closeSerial(int fd) {
        if (fd != -1) {
            NativeIO.close(fd);
        }
    }

    /**
     * Returns true for a reply that is shorter than 7 bytes, has the wrong header or action, has a
     * nonzero status at byte 4, or fails the checksum. Byte 3 of a GET reply gives the payload
     * length, so the frame is length + 7 bytes and its checksum starts at length + 5. SET replies
     * carry no payload, so their checksum sits at bytes 5 and 6.
     */
    private static boolean isReplyError(byte[] reply, int length, int action) {

        if (length < 7) {
            return true;
        }

        int head = reply[0] & 0xFF;
        if (head != 0xAA) {
            return true;
        }

        int replyCommand = reply[1] & 0xFF;
        if (replyCommand != action) {
            return true;
        }

        int statusOk = reply[4] & 0xFF;
        if (statusOk != 0) {
            return true;
        }

        int verifyIndex;
        if (action == ACTION_GET_REPLY) {
            // get size
            int recSize = reply[3] + 7;
            recSize &= 0xFF;
            verifyIndex = recSize - 2;
        } else {
            verifyIndex = 5;
        }

        // check sum
        int sum = 0;
        // Sums every byte before the checksum as unsigned and compares the result with the
        // big-endian 16-bit value stored after them.
        for (int i = 0; i < verifyIndex; i++) {
            sum += reply[i] & 0xFF;
        }

        int checkSum = reply[verifyIndex] & 0xFF;
        checkSum <<= 8;
        checkSum |= reply[verifyIndex + 1] & 0xFF;
        if (checkSum != sum) {
            Log.d(TAG, "check sum error: " + checkSum + " != " + sum);
            return true;
        }

        return false;
    }

    /**
     * Builds a request frame: header, action, address and count, then for SET the low lengthRW
     * bytes of value, high first, then a big-endian 16-bit byte sum. GET frames are always 6
     * bytes, since the count only says how much to read. For example, GET at 0x17 for 5 bytes is
     * AA 01 17 05, whose sum 0xC7 is appended as 00 C7.
     */
    private static byte[] createPacket(
            int action,
            int address,
            int lengthRW,
            int value) {

        int lengthWrite;
        if (action == ACTION_SET) {
            lengthWrite = lengthRW;
        } else {
            lengthWrite = 0;
        }

        byte[] packet = new byte[lengthWrite + 6];

        packet[0] = (byte) 0xAA;
        packet[1] = (byte) action;
        packet[2] = (byte) address;
        packet[3] = (byte) lengthRW;

        if (action == ACTION_SET) {
            for (int i = 0; i < lengthRW; i++) {
                // i = 0 takes the highest requested byte, so with lengthRW 3 the shifts are 16, 8
                // and 0.
                int offset = (lengthRW - 1 - i) * 8;
                packet[4 + i] = (byte) ((value >> offset) & 0xFF);
            }
        }

        int verifyIndex = packet.length - 2;

        // check sum
        int sum = 0;
        for (int i = 0; i < verifyIndex; i++) {
            sum += packet[i] & 0xFF;
        }

        packet[verifyIndex] = (byte) ((sum >> 8) & 0xFF);
        packet[verifyIndex + 1] = (byte) (sum & 0xFF);

        return packet;
    }

    // endregion

    private static int parseResultOfI2CGet(ExecuteResult result, int defValue) {
        // Strips any 0x and surrounding whitespace, then parses hex, so output 0x2d gives 45. A
        // nonzero exit, null output or unparsable text yields defValue.
        int retValue = defValue;
        if (result.exitCode == 0 && result.output != null) {
            try {
                String outStr = result.output.replace("0x", "").trim();
                retValue = Integer.parseInt(outStr, 16);
            } catch (Exception e) {
                retValue = defValue;
            }
        }

        return retValue;
    }

    /**
     * The high nibble is the major number and the low nibble the minor, so 0x23 gives V2.3; source
     * 0x81 adds an XP prefix.
     */
    private static String getVersionName(int fromWhere, int version) {
        String versionText = "V" + ((version >> 4) & 0x0F) + "." + (version & 0x0F);

        if (fromWhere == 0x81) {
            versionText = "XP " + versionText;
        }

        return versionText;
    }

    /**
     * Drops i2cdump's first line, which is its own column header, and puts in a replacement. Each
     * row is cut to 52 characters: the 4-character row label plus 16 three-character hex cells,
     * which removes the ASCII column.
     */
    private static String formatI2CDump(String dump) {
        StringBuilder formatBuilder = new StringBuilder();
        formatBuilder.append("    00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        String[] dumpLines = dump.split("\n");
        for (int i = 1; i < dumpLines.length; i++) {
            String lineInfo = dumpLines[i].toUpperCase();
            if (lineInfo.length() >= 52) lineInfo = lineInfo.substring(0, 52);
            formatBuilder.append(lineInfo);
            formatBuilder.append("\n");
        }

        return formatBuilder.toString();
    }

    /**
     * Prints data[start..end) as rows of 16 upper-case hex bytes, each row prefixed with its
     * offset from start. For example, 20 bytes give rows 00 and 10. No trailing newline is added.
     */
    private static String formatHexData(byte[] data, int start, int end) {
        StringBuilder formatBuilder = new StringBuilder();
        formatBuilder.append("\t  00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        int pos = 0;
        for (int i = start; i < end; i++) {
            if ((pos % 16) == 0) {
                if (pos != 0) {
                    formatBuilder.append("\n");
                }
                formatBuilder.append(String.format("%02X: ", pos));
            } else {
                formatBuilder.append(" ");
            }

            formatBuilder.append(String.format("%02X", data[i]));

            ++pos;
        }

        return formatBuilder.toString();
    }
}
