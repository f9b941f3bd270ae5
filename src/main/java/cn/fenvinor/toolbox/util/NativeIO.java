/*
 * Exposes file, serial-port, network-interface and framebuffer calls that are implemented in the
 * native library hdcorejni. The library is loaded through ReLinker once, when the class is first
 * initialized. Every method is a thin native entry, and most of them work on raw integer file
 * descriptors.
 */
package cn.fenvinor.toolbox.util;

import cn.fenvinor.toolbox.MyApplication;

import com.getkeepsafe.relinker.ReLinker;

public class NativeIO {

    /**
     * These bit flags use the Linux open(2) values and combine with OR; for example, O_RDWR |
     * O_CREAT gives 0x42.
     */
    public static final int O_RDONLY = 0x00000000;

    public static final int O_WRONLY = 0x00000001;

    public static final int O_RDWR = 0x00000002;

    public static final int O_CREAT = 0x00000040;

    public static final int O_NOCTTY = 0x00000100;

    static {
        // This runs before any native method here can be reached, and it needs
        // MyApplication.getApp() to already return the application.
        ReLinker.loadLibrary(MyApplication.getApp(), "hdcorejni");
    }

    public static native int open(String pathname, int mode);

    public static native int read(int filedescriptor, byte[] buffer);

    public static native int readData(int filedescriptor, byte[] buffer, int size);

    public static native int readInt(int filedescriptor);

    public static native void close(int filedescriptor);

    public static native int write(int filedescriptor, byte[] buffer, int offset, int length);

    public static native int selectRead(int fd, byte[] buffer, int length);

    public static native boolean initSerial(int fd, int baudrate, int startBit, int endBit, char verify);

    public static native boolean checkFPGA(int fd);

    public static native void getLocalMac(String ifName, byte[] mac);

    public static native boolean getFrameBufferSize(String filepath, int[] sz);

}
