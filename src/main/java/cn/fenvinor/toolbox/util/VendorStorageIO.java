/*
 * Keeps a device id in a vendor storage slot as a fixed 16-byte, zero-padded field, written and
 * read through native methods.
 */
package cn.fenvinor.toolbox.util;

import cn.fenvinor.toolbox.MyApplication;

import com.getkeepsafe.relinker.ReLinker;

/**
 * The static block loads the native library and gives the device node to this app alone before
 * any native call can run.
 */
public class VendorStorageIO {
    private static final int DEVICE_ID_LENGTH = 16;
    public static final int VENDOR_SN_ID = 1;
    public static final int VENDOR_USER_DEVICE_ID = 5;

    static {
        ReLinker.loadLibrary(MyApplication.getApp(), "hdcorejni");
        CommandLine.executeSu("chown " + android.os.Process.myUid() + " /dev/vendor_storage",
                "chmod 600 /dev/vendor_storage");
    }

    public static boolean writeDeviceId(String deviceId){
        if(deviceId == null) return false;
        // Encoded with the default charset and zero-padded to 16 bytes; an id longer than 16 bytes
        // makes arraycopy throw. For example, "ABC123" is stored as 6 bytes followed by 10 zeros.
        byte[] msg = deviceId.getBytes();
        byte[] buf = new byte[DEVICE_ID_LENGTH];
        System.arraycopy(msg, 0, buf, 0, msg.length);
        return write(VENDOR_USER_DEVICE_ID, buf);
    }

    public static String readDeviceId() {
        byte[] buf = new byte[DEVICE_ID_LENGTH];
        String deviceId = null;
        int length = DEVICE_ID_LENGTH;
        boolean ret = read(VENDOR_USER_DEVICE_ID, buf);
        if(ret) {
            // The id ends at the first zero byte, or fills all 16 bytes if there is none; a failed
            // read returns null.
            for (int i = 0;i < DEVICE_ID_LENGTH;i++) {
                if (buf[i] == 0) {
                    length = i;
                    break;
                }
            }
            deviceId = new String(buf, 0, length);
        }
        return deviceId;
    }

    public static native boolean write(int idx, byte[] msg);

    public static native boolean read(int idx, byte[] buf);

}
