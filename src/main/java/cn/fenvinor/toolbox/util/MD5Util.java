/*
 * Computes MD5 digests as lowercase hex strings, either from a byte array in one call or from a
 * file streamed through a 1 KB buffer. Both paths format through byteToHexString and return null
 * instead of throwing on bad input or on failure.
 */
package cn.fenvinor.toolbox.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * 计算数据的MD5
     *
     * @param data 数据
     * @return Md5
     */
    public static String calculateMD5(byte[] data) {
        // A null or empty array returns null, which is the same value returned when the digest
        // fails.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(data);
            return byteToHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 计算文件的MD5
     *
     * @param file file对象
     * @return Md5
     */
    public static String calculateMD5(File file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        // A null file, a missing path or a directory skips all the work and returns null at the
        // end without opening anything.
        if (file != null && file.isFile() && file.exists()) {
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // Each update passes only the len bytes this read actually filled, so a short
                // final chunk adds no stale buffer bytes to the digest.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                return byteToHexString(digest.digest());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The stream is closed whether digesting succeeded or threw; a close failure is
                // only printed and does not change the value already chosen for return.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Byte转hexString
     */
    private static String byteToHexString(byte[] data) {
        StringBuilder md5StrBuff = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff" and not
            // "ffffffff". Values below 16 give one digit and get a leading zero, so 0x0a becomes
            // "0a" and a 16-byte digest always yields 32 characters.
            String transform = Integer.toHexString(0xFF & b);
            if (transform.length() == 1) {
                md5StrBuff.append("0");
            }
            md5StrBuff.append(transform);
        }
        return md5StrBuff.toString();
    }

}
