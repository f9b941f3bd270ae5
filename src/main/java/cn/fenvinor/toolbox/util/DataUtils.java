package cn.fenvinor.toolbox.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class DataUtils {

    /**
     * "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMacAddress(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Six random bytes, made a unicast, locally administered address.
     */
    public static byte[] generateRandomMac() {
        byte[] mac = new byte[6];
        new SecureRandom().nextBytes(mac);
        mac[0] = (byte) ((mac[0] & 0xFC) | 0x02);
        return mac;
    }

    /**
     * The string's bytes cut or zero-padded to length.
     */
    public static byte[] getFixBytes(String s, int length) {
        byte[] data = new byte[length];
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, length));
        return data;
    }

    /**
     * The bytes up to the first zero as text; null for null.
     */
    public static String parseString(byte[] data) {
        if (data == null) return null;
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
