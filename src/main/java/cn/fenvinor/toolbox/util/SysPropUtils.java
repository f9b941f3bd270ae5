package cn.fenvinor.toolbox.util;

/**
 * System properties through CommonTools' reflective calls on android.os.SystemProperties.
 */
public class SysPropUtils {

    /**
     * "" for an unset key or a failed read, never null.
     */
    public static String getSystemProperty(String key) {
        String value = CommonTools.getSystemProperty(key);
        return value == null ? "" : value;
    }

    public static boolean setSystemProperty(String key, String value) {
        return CommonTools.setSystemProperty(key, value);
    }
}
