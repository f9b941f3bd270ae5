/*
 * Finds removable storage by scanning StorageManager's list of volumes.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class StorageUtils {

    /**
     * The root of the first mounted removable volume (a USB disk), or null.
     */
    public static String getUsbStoragePath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // MEDIA_MOUNTED means mounted read-write, so a read-only USB disk is passed over.
            // getDirectory can be null for a volume without a mount path, hence the check.
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && dir != null) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }
}
