package cn.fenvinor.toolbox.util;

import java.io.File;

/**
 * The board's infrared body sensor: its node reads "1" while someone is near.
 */
public class IREventReader {
    private static final String IR_VALUE = "/sys/devices/platform/infrared-sensor/value";

    public static boolean isEventAvailable() {
        return new File(IR_VALUE).exists();
    }

    public static boolean getIrEvent() {
        String value = FileUtils.readText(new File(IR_VALUE));
        return value != null && "1".equals(value.trim());
    }
}
