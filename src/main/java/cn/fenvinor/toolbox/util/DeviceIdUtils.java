/*
 * Reads and writes a device's MAC address and serial ID, mostly as fixed-size byte fields at set
 * offsets in the file from DeviceProperties.getRKMacFile(), through writeFixedBytes and
 * readFixedBytes. reIdMacConvert turns the stored ID bytes into text, or defers to VendorStorageIO
 * when a system property is set. The M10 may first derive its ID from a factory text file via
 * filterMacToString, and the 972S uses root shell commands on the unifykeys nodes, setting the
 * lock to 1 and the key name before each read or write and the lock back to 0 after.
 */
package cn.fenvinor.toolbox.util;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceIdUtils {

    private static final String TAG = "DeviceIdUtils";
    private static final int MAC_OFFSET = 0x40;
    private static final int DEVICE_ID_OFFSET = 0x100;
    private static final int DEVICE_ID_LENGTH = 16;
    private static final int MAC_LENGTH = 6;

    private static final String MAC_ADDRESS_READ_WRITE = "/mnt/private/ULI/factory/mac.txt";

    /**
     * Writes newMac unchanged at MAC_OFFSET, so its length, not MAC_LENGTH, sets how many bytes
     * are overwritten; returns false if the file write fails.
     */
    public static boolean writeMac(byte[] newMac) {
        String rkMacFilePath = DeviceProperties.getRKMacFile();
        return writeFixedBytes(newMac, rkMacFilePath, MAC_OFFSET);
    }

    public static byte[] readMac() {
        String rkMacFilePath = DeviceProperties.getRKMacFile();
        return readFixedBytes(rkMacFilePath, MAC_OFFSET, MAC_LENGTH);
    }

    public static boolean writeSn(String newDeviceId) {
        String rkMacFilePath = DeviceProperties.getRKMacFile();
        // getBytes uses the platform default charset and the copy zero-pads to DEVICE_ID_LENGTH,
        // so "AB12" becomes four bytes then twelve zeros; an ID over 16 bytes makes arraycopy
        // throw.
        byte[] idBytes = newDeviceId.getBytes();
        byte[] buffer = new byte[DEVICE_ID_LENGTH];
        System.arraycopy(idBytes, 0, buffer, 0, idBytes.length);
        return writeFixedBytes(buffer, rkMacFilePath, DEVICE_ID_OFFSET);
    }

    public static String readSn(int deviceModel) {
        String rkMacFilePath = DeviceProperties.getRKMacFile();
        String deviceId;
        // The M10 tries the factory text file first. It falls back to the shared file when that
        // text is empty or cannot be parsed.
        if (deviceModel == DeviceType.M10) {
            String s = FileUtils.readText(new File(MAC_ADDRESS_READ_WRITE));
            if (!TextUtils.isEmpty(s)) {
                deviceId = filterMacToString(s);
                if(TextUtils.isEmpty(deviceId)){
                    deviceId = reIdMacConvert(readFixedBytes(rkMacFilePath, DEVICE_ID_OFFSET, DEVICE_ID_LENGTH));
                }
            } else {
                deviceId = reIdMacConvert(readFixedBytes(rkMacFilePath, DEVICE_ID_OFFSET, DEVICE_ID_LENGTH));
            }
        } else {
            deviceId = reIdMacConvert(readFixedBytes(rkMacFilePath, DEVICE_ID_OFFSET, DEVICE_ID_LENGTH));
        }
        return deviceId;
    }

    public static String readSn972S() {
        CommandLine.executeSu("echo 1 > /sys/class/unifykeys/lock");
        CommandLine.executeSu("echo deviceid > /sys/class/unifykeys/name");
        // Only the read's result is kept; the exit codes of the lock and name commands are not
        // checked.
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu("cat /sys/class/unifykeys/read");
        CommandLine.executeSu("echo 0 > /sys/class/unifykeys/lock");
        String deviceId = executeResult.output;
        if (executeResult.exitCode == 0) {
            // Strips all whitespace, so "AB12 34\n" becomes "AB1234"; a non-zero exit code returns
            // an empty string instead.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(deviceId);
            return m.replaceAll("");
        }
        return "";
    }

    public static boolean writeSn972S(String newDeviceId) {
        // quote the value so it cannot inject further shell commands
        String writeCommand = "echo '" + newDeviceId.replace("'", "'\\''") + "' > /sys/class/unifykeys/write";
        CommandLine.executeSu("echo 1 > /sys/class/unifykeys/lock");
        CommandLine.executeSu("echo deviceid > /sys/class/unifykeys/name");
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu(writeCommand);
        CommandLine.executeSu("echo 0 > /sys/class/unifykeys/lock");
        return executeResult.exitCode == 0;
    }


    private static String filterMacToString(String hdMac) {
        try {
            // Splits on '-', ':' or a space; fewer than six fields throws and is caught, giving
            // "". E.g. "xx-10-ab-cd-ef-12": model "M10", middle "ABCD", its third char 'C' is not
            // '0' so first is "CAB", tail "CDEF12" minus its first char is "DEF12", giving
            // "M10-CAB-DEF12".
            String[] fields = hdMac.split("\\-|:| ");

            String model = getDeviceModelCode(fields[1]);
            String middleDigits, tail, first;
            middleDigits = exChange(fields[2] + fields[3]);
            // When the third char is '0', as in "1203", first is just "12".
            first = middleDigits.charAt(2) == '0' ? middleDigits.substring(0, 2) : middleDigits.charAt(2) + middleDigits.substring(0, 2);
            tail = exChange(fields[3] + fields[4] + fields[5]).substring(1);
            return model + "-" + first + "-" + tail;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps digits, swaps the case of letters and drops every other character, so "aB-1" becomes
     * "Ab1"; null gives an empty string.
     */
    private static String exChange(String income) {
        StringBuilder sb = new StringBuilder();
        if (income != null) {
            for (int i = 0; i < income.length(); i++) {
                char ch = income.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    sb.append(ch);
                } else if (Character.isUpperCase(ch)) {
                    sb.append(Character.toLowerCase(ch));
                } else if (Character.isLowerCase(ch)) {
                    sb.append(Character.toUpperCase(ch));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 由mac中的型号段取型号
     */
    private static String getDeviceModelCode(String code) {
        // Unlisted codes map to "0".
        switch (code) {
            case "10":
                return "M10";
            case "20":
                return "M20";
            case "21":
                return "M21";
            case "30":
                return "M30";
            case "40":
                return "40S";
            case "24":
                return "3566S";
            case "26":
                return "3568V";
            case "25":
                return "3568S";
            case "50":
                return "972S";
            case "23":
                return "3288S";
            case "31":
                return "3399F";
            case "43":
                return "133T";
            case "44":
                return "133M";
            case "41":
                return "40M";
        }
        return "0";
    }

    /**
     * 字节数组转换为16进制
     */
    public static String byteToHexString(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        String item;
        for (byte aByte : bytes) {
            // Masking with 0xff turns negative bytes into 0 to 255 and the zero pad keeps two
            // digits per byte, so {-1, 10} becomes "ff0a".
            item = Integer.toHexString(aByte & 0xff);
            if (item.length() == 1) {
                str.append("0");
            }
            str.append(item);
        }
        return str.toString();
    }

    private static String reIdMacConvert(byte[] src) {
        String property = SystemProperties.get("ro.ethernet.mac.devinfo");
        // When ro.ethernet.mac.devinfo is "1" the passed bytes are ignored and the ID comes from
        // VendorStorageIO.
        if (property.equals("1")) {
            return VendorStorageIO.readDeviceId();
        } else {
            int first = src.length;
            // Text ends at the first zero byte, matching writeSn's padding: "AB12" then zeros
            // gives "AB12", and a leading zero byte gives an empty string.
            for (int i = 0; i < src.length; i++) {
                if (src[i] == 0) {
                    first = i;
                    break;
                }
            }
            if (first > 0) {
                return new String(src, 0, first).trim();
            }
            return "";
        }
    }

    public static boolean writeFixedBytes(byte[] bytes, String filePath, int offset) {
        // Mode "rw" creates the file if absent; sync forces the bytes to storage before true is
        // returned, and any exception gives false.
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.seek(offset);
            raf.write(bytes);
            raf.getFD().sync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static byte[] readFixedBytes(String filePath, int offset, int size) {
        byte[] buffer = new byte[size];
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // The counts from skip and read are not checked, so a short file leaves the rest of
            // the buffer zero; errors are printed and the buffer is still returned.
            fis.skip(offset);
            //noinspection ResultOfMethodCallIgnored
            fis.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public static String hdToolGetMac() {
        return SysPropUtils.getSystemProperty("ro.ethmac");
    }
}
