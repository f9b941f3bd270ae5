package cn.fenvinor.toolbox.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    private static final String APK_LIST_DIR = "ApkList";

    public static boolean isExists(String path) {
        return new File(path).exists();
    }

    public static boolean canExecute(String path) {
        File file = new File(path);
        return file.exists() && file.canExecute();
    }

    /**
     * The folder for the APK catalog's lists and downloads, created when missing; null when it
     * cannot be.
     */
    public static String getApkListFilePath(Context context) {
        File dir = new File(context.getFilesDir(), APK_LIST_DIR);
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }

    /**
     * A system folder, made as root when missing; null when it cannot be.
     */
    public static File makeSureDirExists(String path) {
        File dir = new File(path);
        if (dir.isDirectory() || CommandLine.executeSu("mkdir -p " + path).exitCode == 0) {
            return dir;
        }
        return null;
    }

    /**
     * Null when the file cannot be read.
     */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeText(String text, File file) {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeData(String text, String path) {
        return writeText(text, new File(path));
    }

    /**
     * Overwrites the bytes at offset, leaving the rest of the file as it is.
     */
    public static boolean writeData(byte[] data, String path, int offset) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            raf.seek(offset);
            raf.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null when the file cannot be read or is too short.
     */
    public static byte[] readData(String path, int offset, int length) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[length];
            raf.seek(offset);
            raf.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream is = new FileInputStream(from)) {
            return copy(is, to);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies an asset of the app to the target path.
     */
    public static boolean copyAssets(Context context, String assetName, String target) {
        try (InputStream is = context.getAssets().open(assetName)) {
            return copy(is, target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames from into to, replacing a file of that name.
     */
    public static boolean changeFileName(String from, String to) {
        File target = new File(to);
        if (target.exists() && !target.delete()) {
            return false;
        }
        return new File(from).renameTo(target);
    }

    private static boolean copy(InputStream is, String target) throws java.io.IOException {
        try (OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        return true;
    }
}
