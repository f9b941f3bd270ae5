/*
 * Reads and rewrites Android build.prop files on the device: the /system and /vendor files, an ODM
 * copy and one under /hddata, with a getter for /system, one for /vendor and one for any path.
 * Each modify method reads the current file line by line, swaps in the given key=value pairs,
 * appends the keys it did not find, and hands the whole text to a matching private writer. Each
 * writer saves the text to build.prop in the app's files directory, then runs root commands
 * through CommandLine.executeSu that remount the partition where needed, copy the file over the
 * target and sync. All four writers stage through that same file name, so each call replaces
 * whatever the last one left there.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BuildProperties {

    private static final String TAG = "BuildProperties";
    /**
     * Not final because the static block below swaps in the /vendor remount on the 133T and 133M;
     * writeODMBuildProp reads it at call time.
     */
    private static String REMOUNT_ODM_COMMAND = "mount -o rw -o remount /odm";
    public static final String ODM_BUILD_PROP = "/odm/fenvinor/build.prop";
    public static final String SYSTEM_BUILD_PROP = "/system/build.prop";
    public static final String VENDOR_BUILD_PROP = "/vendor/build.prop";
    public static final String HD_BUILD_PROP = "/hddata/build.prop";

    static {
        // 133T 和 133M 的 ODM 分区挂载在 /vendor 下
        if (DeviceProperties.getDeviceType() == DeviceType.HD_133T || DeviceProperties.getDeviceType() == DeviceType.HD_133M) {
            REMOUNT_ODM_COMMAND = "mount -o rw -o remount /vendor";
        }
    }

    /**
     * Returns the value from the first line in /system/build.prop that splits on '=' into exactly
     * two parts with the first equal to propertyName, or null when no line does or the file can't
     * be read. A value containing '=' gives three parts and is passed over; an empty value such as
     * 'a=' splits into one part, because split drops trailing empty strings, so it also yields
     * null.
     */
    public static String getBuildProp(String propertyName) {

        File file = new File(SYSTEM_BUILD_PROP);
        String value = null;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] property = line.split("=");
                if (property.length == 2 && property[0].equals(propertyName)) {
                    value = property[1];
                    break;
                }
            }
        } catch (Exception e) {
            // A read failure, such as a missing or unreadable file, is only printed; the method
            // still returns value, which is normally null at that point.
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Wraps the single pair in a new map for the map overload to consume; the caller keeps no
     * reference to it, so the removals made there don't reach the caller.
     */
    public static boolean modifyBuildProp(Context context, String propertyName, String value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(propertyName, value);
        return modifyBuildProp(context, properties);
    }

    /**
     * Rebuilds the whole file in memory and returns true only when writeBuildProp reports exit
     * code 0. For example, lines a=1 and b=2 with properties {b=3, c=4} become a=1, b=3, c=4.
     * Every line is re-ended with a newline, because readLine strips the original terminators.
     * Matched keys are removed from the passed map, so on return it holds only the keys that were
     * appended.
     */
    public static boolean modifyBuildProp(Context context, Map<String, String> properties) {
        File origin = new File(SYSTEM_BUILD_PROP);
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(origin), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder update = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                boolean matched = false;
                for (String key : properties.keySet()) {
                    // A line matches only when the key is the part before '='. Each key replaces
                    // only the first such line; later lines with it are kept as they are.
                    if (line.startsWith(key + "=")) {
                        Log.d(TAG, "modifyBuildProp: replace > " + key);
                        update.append(key).append("=").append(properties.get(key)).append("\n");
                        // Removing the key while iterating keySet works only because the break
                        // right after it ends that iteration; without the break the HashMap
                        // iterator can throw ConcurrentModificationException. The removal also
                        // keeps the key from matching a later line and from being appended at the
                        // end.
                        properties.remove(key);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    update.append(line).append("\n");
                }
            }
            // Keys that never matched are appended after the last line, in the map's iteration
            // order, which a HashMap does not fix.
            for (String key : properties.keySet()) {
                Log.d(TAG, "modifyBuildProp: add > " + key);
                update.append(key).append("=").append(properties.get(key)).append("\n");
            }

            return writeBuildProp(context, update.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stages the text in the app's files directory, where the app can write without root, then
     * copies it over /system/build.prop as root. If FileUtils.writeText fails, the root commands
     * are skipped and false is returned.
     */
    private static boolean writeBuildProp(Context context, String text) {
        Log.d(TAG, "writeBuildProp+++build.prop: \n" + text);
        File buildProp = new File(context.getFilesDir(), "build.prop");
        boolean ok = FileUtils.writeText(text, buildProp);
        if (ok) {
            // The remount option order depends on the SDK level: N and later get 'rw,remount',
            // older releases get 'remount,rw'.
            String remountCmd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "mount -o rw,remount /system" : "mount -o remount,rw /system";
            String copyCmd = "cp " + buildProp.getAbsolutePath() + " " + SYSTEM_BUILD_PROP;
            String syncCmd = "sync";
            // The three commands go to one executeSu call, and success is judged only by the exit
            // code it returns; sync flushes the copy to storage before the call ends.
            CommandLine.ExecuteResult executeResult = CommandLine.executeSu(remountCmd, copyCmd, syncCmd);
            Log.d(TAG, "writeBuildProp: " + executeResult);
            return executeResult.exitCode == 0;
        }
        return false;
    }

    /**
     * 读取指定文件中某个属性对应的值
     */
    public static String getHdBuildProp(String path, String propertyName) {
        // Uses the same first-match rule as getBuildProp, so it returns null for a missing key,
        // for a value that contains '=' or is empty, and for an unreadable path.
        File file = new File(path);
        String value = null;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] property = line.split("=");
                if (property.length == 2 && property[0].equals(propertyName)) {
                    value = property[1];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean modifyODMBuildProp(Context context, String propertyName, String value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(propertyName, value);
        return modifyODMBuildProp(context, properties);
    }

    public static boolean modifyHdBuildProp(Context context, String propertyName, String value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(propertyName, value);
        return modifyHdBuildProp(context, properties);
    }

    /**
     * Same replace-then-append pass as the /system overload, and it empties the passed map of
     * matched keys in the same way; only the source file and the writer differ.
     */
    public static boolean modifyHdBuildProp(Context context, Map<String, String> properties) {
        File origin = new File(HD_BUILD_PROP);
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(origin), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder update = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                boolean matched = false;
                for (String key : properties.keySet()) {
                    if (line.startsWith(key + "=")) {
                        Log.d(TAG, "modifyHdBuildProp: replace > " + key);
                        update.append(key).append("=").append(properties.get(key)).append("\n");
                        properties.remove(key);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    update.append(line).append("\n");
                }
            }
            for (String key : properties.keySet()) {
                Log.d(TAG, "modifyHdBuildProp: add > " + key);
                update.append(key).append("=").append(properties.get(key)).append("\n");
            }
            return writeHdBuildProp(context, update.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把内容写入 /hddata/build.prop
     */
    private static boolean writeHdBuildProp(Context context, String text) {
        // No remount precedes the copy here, unlike the other three writers, so the result depends
        // on /hddata already being writable as root.
        Log.d(TAG, "writeHdBuildProp+++build.prop: \n" + text);
        File buildProp = new File(context.getFilesDir(), "build.prop");
        boolean ok = FileUtils.writeText(text, buildProp);
        if (ok) {
            String copyCmd = "cp " + buildProp.getAbsolutePath() + " " + HD_BUILD_PROP;
            String syncCmd = "sync";
            CommandLine.ExecuteResult executeResult = CommandLine.executeSu(copyCmd, syncCmd);
            Log.d(TAG, "writeHdBuildProp: +++" + executeResult);
            return executeResult.exitCode == 0;
        }
        return false;
    }

    /**
     * Same replace-then-append pass, reading /odm/fenvinor/build.prop and handing the text to
     * writeODMBuildProp.
     */
    public static boolean modifyODMBuildProp(Context context, Map<String, String> properties) {
        File origin = new File(ODM_BUILD_PROP);
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(origin), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder update = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                boolean matched = false;
                for (String key : properties.keySet()) {
                    if (line.startsWith(key + "=")) {
                        Log.d(TAG, "modifyODMBuildProp: replace > " + key);
                        update.append(key).append("=").append(properties.get(key)).append("\n");
                        properties.remove(key);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    update.append(line).append("\n");
                }
            }
            for (String key : properties.keySet()) {
                Log.d(TAG, "modifyODMBuildProp: add > " + key);
                update.append(key).append("=").append(properties.get(key)).append("\n");
            }
            return writeODMBuildProp(context, update.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean writeODMBuildProp(Context context, String text) {
        Log.d(TAG, "writeODMBuildProp+++build.prop: \n" + text);
        File buildProp = new File(context.getFilesDir(), "build.prop");
        boolean ok = FileUtils.writeText(text, buildProp);
        if (ok) {
            // Remounts /odm, or /vendor on the 133T and 133M, as set in the static block.
            String remountCmd = REMOUNT_ODM_COMMAND;
            String copyCmd = "cp " + buildProp.getAbsolutePath() + " " + ODM_BUILD_PROP;
            String syncCmd = "sync";
            CommandLine.ExecuteResult executeResult = CommandLine.executeSu(remountCmd, copyCmd, syncCmd);
            Log.d(TAG, "writeODMBuildProp: +++" + executeResult);
            return executeResult.exitCode == 0;
        }
        return false;
    }

    /**
     * Vendor counterpart of getBuildProp with the same matching and null rules; unlike
     * modifyVendorBuildProp it runs no chmod first, so it returns null whenever the app process
     * can't read the file.
     */
    public static String getVendorBuildProp(String propertyName) {

        File file = new File(VENDOR_BUILD_PROP);
        String value = null;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] property = line.split("=");
                if (property.length == 2 && property[0].equals(propertyName)) {
                    value = property[1];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean modifyVendorBuildProp(Context context, String propertyName, String value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(propertyName, value);
        return modifyVendorBuildProp(context, properties);
    }

    /**
     * Unlike the other modify methods, this one first runs root commands so the app process can
     * open the file; the rebuild that follows is the same replace-then-append pass.
     */
    public static boolean modifyVendorBuildProp(Context context, Map<String, String> properties) {
        // Makes the file readable, not writable, by everyone so the app process can read it below.
        // The result is only logged; if this fails, the read throws and false is returned.
        CommandLine.ExecuteResult executeResult = CommandLine.executeSu("mount -o rw -o remount /vendor", "chmod 644 /vendor/build.prop");
        Log.d(TAG, "modifyVendorBuildProp: read+++" + executeResult);
        File origin = new File(VENDOR_BUILD_PROP);
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(origin), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder update = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                boolean matched = false;
                for (String key : properties.keySet()) {
                    if (line.startsWith(key + "=")) {
                        Log.d(TAG, "modifyVendorBuildProp: replace > " + key);
                        update.append(key).append("=").append(properties.get(key)).append("\n");
                        properties.remove(key);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    update.append(line).append("\n");
                }
            }
            for (String key : properties.keySet()) {
                Log.d(TAG, "modifyVendorBuildProp: add > " + key);
                update.append(key).append("=").append(properties.get(key)).append("\n");
            }

            return writeVendorBuildProp(context, update.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean writeVendorBuildProp(Context context, String text) {
        Log.d(TAG, "writeVendorBuildProp+++build.prop: \n" + text);
        File buildProp = new File(context.getFilesDir(), "build.prop");
        boolean ok = FileUtils.writeText(text, buildProp);
        if (ok) {
            // The remount is repeated here, so this step does not rely on the mount state left by
            // modifyVendorBuildProp.
            String remountCmd = "mount -o rw -o remount /vendor";
            String copyCmd = "cp " + buildProp.getAbsolutePath() + " " + VENDOR_BUILD_PROP;
            // Sets the file's mode again after the copy.
            String chmodCmd = "chmod 755 /vendor/build.prop";
            String syncCmd = "sync";
            // All four commands share one exit code; chmod runs after cp, so the mode applies to
            // the copied file.
            CommandLine.ExecuteResult executeResult = CommandLine.executeSu(remountCmd, copyCmd, chmodCmd, syncCmd);
            Log.d(TAG, "writeVendorBuildProp: +++" + executeResult);
            return executeResult.exitCode == 0;
        }
        return false;
    }
}
