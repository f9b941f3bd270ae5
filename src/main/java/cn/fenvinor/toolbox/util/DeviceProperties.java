package cn.fenvinor.toolbox.util;

/**
 * The board this runs on: its model is the system property ro.product.hd_model, mapped to the codes
 * of DeviceType. Every feature check derives from that board type.
 */
public class DeviceProperties {
    public static final String PROP_MODEL = "ro.product.hd_model";

    /**
     * Never null; "" when the property is unset.
     */
    public static String getDeviceModel() {
        return SysPropUtils.getSystemProperty(PROP_MODEL);
    }

    public static int getDeviceType() {
        switch (getDeviceModel()) {
            case "M10":
                return DeviceType.M10;
            case "M20":
                return DeviceType.M20;
            case "M30":
                return DeviceType.M30;
            case "40S":
            case "A40S":
            case "40X":
            case "40M":
                return DeviceType.HD_40S;
            case "972S":
                return DeviceType.HD_972S;
            case "3288S":
                return DeviceType.HD_3288S;
            case "3566S":
                return DeviceType.HD_3566S;
            case "3568S":
                return DeviceType.HD_3568S;
            case "3399F":
                return DeviceType.HD_3399F;
            case "133T":
                return DeviceType.HD_133T;
            case "133M":
                return DeviceType.HD_133M;
            case "3568V":
                return DeviceType.HD_3568V;
            case "M8D":
                return DeviceType.HD_M8D;
            case "811V":
                return DeviceType.HD_811V;
            case "352C":
                return DeviceType.HD_352C;
            default:
                return DeviceType.Unknown;
        }
    }

    private static boolean isType(int... types) {
        int type = getDeviceType();
        for (int t : types) {
            if (t == type) return true;
        }
        return false;
    }

    /**
     * Firmware version of the board's build.
     */
    public static String getBuildVersion() {
        return SysPropUtils.getSystemProperty("ro.build.display.id");
    }

    /**
     * Where the serial number is read from (SnVersion).
     */
    public static int getSnVersion() {
        if (isType(DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3568V, DeviceType.HD_M8D)) {
            return SnVersion.DEVICE_ID;
        }
        if (isType(DeviceType.HD_133T, DeviceType.HD_133M)) {
            return SnVersion.SERIAL_NO;
        }
        return SnVersion.DEFAULT;
    }

    /**
     * The file in the board's /hddata partition that holds the MAC (at 0x40) and the device id
     * (at 0x100); relative, as the app runs in the board's root.
     */
    public static String getRKMacFile() {
        return "hddata/rk_vendor_storage.bin";
    }

    /**
     * The newer boards keep their settings in the /hddata partition.
     */
    public static boolean isNewPartition() {
        return isType(DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3568V, DeviceType.HD_M8D,
                DeviceType.HD_811V, DeviceType.HD_352C);
    }

    /**
     * I2C bus of the MCU (address 0x2d), -1 where it is reached over a serial port.
     */
    public static int getMcuI2CBus() {
        switch (getDeviceType()) {
            case DeviceType.HD_3566S:
            case DeviceType.HD_3568S:
            case DeviceType.HD_3568V:
                return 7;
            case DeviceType.HD_133M:
                return 1;
            case DeviceType.HD_M8D:
                return 8;
            case DeviceType.HD_811V:
                return 0;
            case DeviceType.HD_352C:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * I2C bus of the RTC (address 0x51), -1 where the board has none on I2C.
     */
    public static int getRtcI2CBus() {
        switch (getDeviceType()) {
            case DeviceType.HD_3566S:
            case DeviceType.HD_3568S:
            case DeviceType.HD_3568V:
                return 5;
            default:
                return -1;
        }
    }

    public static boolean isSupportMcu() {
        return getDeviceType() >= DeviceType.HD_40S;
    }

    public static boolean isMcuValid() {
        return isSupportMcu();
    }

    /**
     * Boards whose MCU is checked, and updated when in boot mode, at every boot.
     */
    public static boolean isSupportMCUCheck() {
        return isType(DeviceType.HD_M8D, DeviceType.HD_811V, DeviceType.HD_352C);
    }

    public static boolean isSupportModifyUsbMode() {
        return getDeviceType() >= DeviceType.M20 && getDeviceType() <= DeviceType.HD_M8D;
    }

    public static boolean isSupportAuxRotation() {
        return isType(DeviceType.HD_3288S, DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3568V);
    }

    public static boolean isSupportTouchRotation() {
        return isType(DeviceType.HD_40S, DeviceType.HD_3288S, DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3399F,
                DeviceType.HD_3568V);
    }

    public static boolean isSupportIsIgnoreAppOrientation() {
        return isNewPartition();
    }

    public static boolean isSupportPrimaryDisplay() {
        return isType(DeviceType.HD_3288S, DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3399F,
                DeviceType.HD_3568V);
    }

    public static boolean isSupportWallpaperFixSize() {
        return isType(DeviceType.M10, DeviceType.M20, DeviceType.M30, DeviceType.HD_3288S);
    }

    /**
     * Boards with a DRM HDMI connector (sys/class/drm/card0-HDMI-A-1).
     */
    public static boolean isSupportHdmiEnforceOut() {
        return isType(DeviceType.HD_3566S, DeviceType.HD_3568S, DeviceType.HD_3568V);
    }

    /**
     * The white lists are files in /hddata.
     */
    public static boolean isSupportWhiteList() {
        return isNewPartition();
    }

    /**
     * Boards that can carry a 4G module.
     */
    public static boolean isSupportTelephony() {
        return getDeviceType() != DeviceType.Unknown;
    }
}
