/*
 * Three int constants, 0 to 2, named DEFAULT, SERIAL_NO and DEVICE_ID.
 */
package cn.fenvinor.toolbox.util;

public class SnVersion {
    public static final int DEFAULT = 0;
    public static final int SERIAL_NO = 1;
    public static final int DEVICE_ID = 2;
}
