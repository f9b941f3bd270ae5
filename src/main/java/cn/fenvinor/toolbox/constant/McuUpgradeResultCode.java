/*
 * Gives names to the integer result codes 0 to 11 of an MCU upgrade and turns a code into a
 * message for the user. Every known code maps to a localized string resource through the given
 * Context. Any other value gets the fixed English text "Unknown error", which is not localized.
 */
package cn.fenvinor.toolbox.constant;

import android.content.Context;

import cn.fenvinor.toolbox.R;

public final class McuUpgradeResultCode {

    /**
     * Private constructor, so the class only holds static constants and the lookup method and is
     * never instantiated.
     */
    private McuUpgradeResultCode() {
    }

    /**
     * 升级成功
     */
    public static final int SUCCESS = 0;
    /**
     * 通信错误
     */
    public static final int COMMUNICATION_ERROR = 1;
    /**
     * 固件和软件不匹配
     */
    public static final int FIRMWARE_MISMATCH = 2;
    /**
     * 通信超时
     */
    public static final int COMMUNICATION_TIMEOUT = 3;
    /**
     * 非BOOT状态
     */
    public static final int NOT_IN_BOOT_STATE = 4;
    /**
     * 固件CRC校验错误
     */
    public static final int FIRMWARE_CRC_ERROR = 5;
    /**
     * 读回固件CRC值错误
     */
    public static final int READ_BACK_FIRMWARE_CRC_ERROR = 6;
    /**
     * 固件数据比较错误
     */
    public static final int FIRMWARE_DATA_COMPARISON_ERROR = 7;
    /**
     * 参数错误
     */
    public static final int PARAMETER_ERROR = 8;
    /**
     * 设备打开失败
     */
    public static final int DEVICE_OPEN_FAILED = 9;
    /**
     * 固件打开失败
     */
    public static final int FIRMWARE_OPEN_FAILED = 10;
    /**
     * 固件校验码校验失败
     */
    public static final int FIRMWARE_CRC_VERIFICATION_FAILED = 11;

    /**
     * Needs a Context only to resolve string resources; for example, code 5 returns the text of
     * mcu_upgrade_firmware_crc_error, and code 0 returns the shared update_success text.
     */
    public static String getMcuUpgradeResultMsg(Context context, int errCode) {
        switch (errCode) {
            case SUCCESS:
                return context.getString(R.string.update_success);
            case COMMUNICATION_ERROR:
                return context.getString(R.string.mcu_upgrade_communication_error);
            case FIRMWARE_MISMATCH:
                return context.getString(R.string.mcu_upgrade_firmware_mismatch);
            case COMMUNICATION_TIMEOUT:
                return context.getString(R.string.mcu_upgrade_communication_timeout);
            case NOT_IN_BOOT_STATE:
                return context.getString(R.string.mcu_upgrade_not_in_boot_state);
            case FIRMWARE_CRC_ERROR:
                return context.getString(R.string.mcu_upgrade_firmware_crc_error);
            case READ_BACK_FIRMWARE_CRC_ERROR:
                return context.getString(R.string.mcu_upgrade_readback_firmware_crc_error);
            case FIRMWARE_DATA_COMPARISON_ERROR:
                return context.getString(R.string.mcu_upgrade_firmware_data_comparison_error);
            case PARAMETER_ERROR:
                return context.getString(R.string.mcu_upgrade_parameter_error);
            case DEVICE_OPEN_FAILED:
                return context.getString(R.string.mcu_upgrade_device_open_failed);
            case FIRMWARE_OPEN_FAILED:
                return context.getString(R.string.mcu_upgrade_firmware_open_failed);
            case FIRMWARE_CRC_VERIFICATION_FAILED:
                return context.getString(R.string.mcu_upgrade_firmware_crc_verification_failed);
            // Codes outside 0 to 11, such as 12 or -1, end up here.
            default:
                return "Unknown error";
        }
    }
}
