/*
 * Builds a boot animation zip from images the user picks and installs it with root shell commands.
 * Images come from the system picker; onActivityResult turns each picked image into a file path
 * through the MediaStore DATA column, adds it to mImageList, and the list is shown in a
 * four-column grid. onUpdateLogoClick checks the resolution and the count field, sets mUpdating,
 * and starts UpdateLogoTask on a copy of the list. The task writes desc.txt, packs it with the
 * images into an uncompressed zip in the external cache, and copies that zip to a partition chosen
 * from device properties and the SDK level. onPostExecute reports back through a weak reference,
 * which clears mUpdating and offers a reboot on success.
 */
package cn.fenvinor.toolbox.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.ImageListAdapter;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.util.CmdUtils;
import cn.fenvinor.toolbox.util.CommandLine;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BootLogoActivity extends AppCompatActivity {

    private static final String TAG = "BootLogoActivity";
    /**
     * The destination is used only when DeviceProperties reports the new partition layout.
     */
    private static final String BOOT_FILE = "/hddata/bootanimation.zip";
    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    private EditText mEdtPlayCount;
    private Switch mLoopSwitch;
    private RecyclerView mRecyclerView;
    private EditText mEdtLogoWidth;
    private EditText mEdtLogoHeight;

    private List<String> mImageList;
    private ImageListAdapter mImageListAdapter;
    /**
     * True from the moment a task starts until onUpdateBootLogoComplete runs; while true, further
     * update clicks only show a toast.
     */
    private boolean mUpdating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.boot_logo);
        setContentView(R.layout.activity_boot_logo);

        mEdtPlayCount = findViewById(R.id.edt_play_count);
        // Puts the cursor after any count already present in the field.
        mEdtPlayCount.setSelection(mEdtPlayCount.getText().length());
        mLoopSwitch = findViewById(R.id.loop_switch);
        // Looping is on by default; it is written to desc.txt as a repeat count of 0.
        mLoopSwitch.setChecked(true);
        mRecyclerView = findViewById(R.id.rv_image_list);
        initRecyclerView();
        mEdtLogoWidth = findViewById(R.id.edt_logo_width);
        mEdtLogoHeight = findViewById(R.id.edt_logo_height);

        findViewById(R.id.btn_add_image).setOnClickListener((View v) -> onAddImageClick());
        findViewById(R.id.btn_clear_image).setOnClickListener((View v) -> onClearImageClick());
        findViewById(R.id.btn_update_logo).setOnClickListener((View v) -> onUpdateLogoClick());
        findViewById(R.id.btn_reboot).setOnClickListener((View v) -> onRebootClick());

        // Files already on storage are handed to the media scanner so that they appear in the
        // image picker.
        scanImages(this);
    }

    private void scanImages(Context context) {
        List<String> dirs = new ArrayList<>();

        addFilesInDir(dirs, Environment.getExternalStorageDirectory());
        addFilesInDir(dirs, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

        // Passing null MIME types lets the scanner work out each type from the file; the callback
        // only logs the result.
        MediaScannerConnection.scanFile(context, dirs.toArray(new String[0]), null, (path, uri) -> {
            Log.d(TAG, "scanImages: " + path + " -> " + uri);
        });
    }

    /**
     * Only plain files directly inside the folder are added, not files in subfolders. A missing or
     * unreadable folder makes listFiles return null, and then nothing is added.
     */
    private void addFilesInDir(List<String> dirs, File file) {
        File[] list = file.listFiles();
        if (list != null && list.length > 0) {
            for (File node : list) {
                if (node.isFile()) {
                    dirs.add(node.getAbsolutePath());
                }
            }
        }
    }

    private void initRecyclerView() {
        mImageList = new ArrayList<>();
        int spanCount = 4;
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));
        mImageListAdapter = new ImageListAdapter();
        mRecyclerView.setAdapter(mImageListAdapter);
    }

    private void onAddImageClick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    private void onClearImageClick() {
        mImageList.clear();
        // The adapter gets the same list object, now emptied, so it and mImageList stay one list.
        mImageListAdapter.setImageList(mImageList);
        mImageListAdapter.notifyDataSetChanged();
    }

    private void onUpdateLogoClick() {
        if (mUpdating) {
            Toast.makeText(this, getString(R.string.updating), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mImageList.isEmpty()) {
            Toast.makeText(this, getString(R.string.not_add_image), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both fields are trimmed and joined with one space. For example, "1920" and "1080" give
        // "1920 1080", which becomes the first part of desc.txt's first line.
        String resolution = mEdtLogoWidth.getText().toString().trim() + " " +
                mEdtLogoHeight.getText().toString().trim();
        if (mEdtLogoWidth.getText().toString().trim().isEmpty() || mEdtLogoHeight.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.not_set_resolution), Toast.LENGTH_SHORT).show();
            return;
        }
        // A non-numeric entry leaves this at 0, so the check below rejects it.
        int playCount = 0;
        try {
            playCount = Integer.parseInt(mEdtPlayCount.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playCount <= 0) {
            Toast.makeText(this, getString(R.string.illegal_frame_count), Toast.LENGTH_SHORT).show();
            return;
        }

        // Any "*" in the typed values becomes a space, so desc.txt only ever gets space-separated
        // numbers.
        resolution = resolution.replace("*", " ");
        boolean loop = mLoopSwitch.isChecked();
        Log.d(TAG, "onUpdateLogoClick: " + playCount + ", " + resolution + ", " + loop);
        mUpdating = true;
        // The task gets its own copy, so the list may change on screen while it runs.
        new UpdateLogoTask(new ArrayList<>(mImageList), resolution, playCount, loop, this).execute();
    }

    private void onRebootClick() {
        CmdUtils.reboot();
    }

    private void addImage(String source) {
        Log.d(TAG, "addImage: " + source);
        // The same image can be added twice; it is then packed twice as two frames.
        mImageList.add(source);
        mImageListAdapter.setImageList(mImageList);
        mImageListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            Uri selectedImage = null;
            if (data != null) {
                selectedImage = data.getData();
            }
            Log.d(TAG, "onActivityResult: " + selectedImage);
            if (selectedImage == null) {
                return;
            }
            Cursor cursor = null;
            try {
                // The DATA column gives a file path, which the task later opens directly as a
                // File.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    // Only the first row of the result is used.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    addImage(picturePath);
                }
            } catch (Exception e) {
                // Any failure in the query or the column lookup is only logged, and no image is
                // added.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Called on the main thread from onPostExecute.
     */
    private void onUpdateBootLogoComplete(boolean result) {
        mUpdating = false;
        if (result) {
            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        } else {
            Toast.makeText(this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static and holding the activity only weakly, so a running task does not keep a closed
     * activity alive. Its fields are all set in the constructor on the main thread.
     */
    private static class UpdateLogoTask extends AsyncTask<Object, Object, Boolean> {

        private List<String> mImages;
        private String mResolution;
        private int mPlayCount;
        private boolean mLoop;
        private File mCacheDir;
        private WeakReference<BootLogoActivity> mActivityRef;

        UpdateLogoTask(List<String> images, String resolution, int playCount, boolean loop,
                       BootLogoActivity activity) {
            mImages = images;
            mResolution = resolution;
            mPlayCount = playCount;
            mLoop = loop;
            // The cache folder is read here, while the activity is still held strongly; the
            // background work never touches the activity itself.
            mCacheDir = activity.getExternalCacheDir();
            mActivityRef = new WeakReference<>(activity);
        }

        public List<String> drawImages() {
            List<String> strings = new ArrayList<>();
            File dir = new File(Environment.getExternalStorageDirectory(), "TestImages");
            if (!dir.exists() && !dir.mkdirs()) {
                Log.d(TAG, "drawImage: cannot mkdir!");
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(200);
            paint.setColor(Color.WHITE);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            final int width = 1920;
            final int height = 1080;
            for (int i = 1; i <= 30; i++) {
                Log.d(TAG, "drawImage: " + i);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);
                String text = String.valueOf(i);
                canvas.drawText(text, (width - paint.measureText(text)) / 2, height -
                        fontMetrics.descent - 30, paint);

                File file = new File(dir, i + ".png");
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                strings.add(file.getAbsolutePath());
            }
            return strings;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            // desc.txt has two lines. The first holds width, height and mPlayCount, which the boot
            // animation format reads as frames per second. The second describes part0: its repeat
            // count (0 loops until boot finishes, 1 plays once) and its pause. For example, "1920
            // 1080", 30 and loop on give "1920 1080 30\r\np  0  0   part0\r\n".
            String desc = mResolution + " " + mPlayCount + "\r\n"
                    + "p  " + (mLoop ? "0" : "1") + "  0   part0\r\n";
            File descFile = new File(mCacheDir, "desc.txt");
            boolean result = FileUtils.writeText(desc, descFile);
            // If desc.txt cannot be written, no zip is built and the task reports failure.
            if (!result) {
                Log.d(TAG, "doInBackground: write desc failed!");
                return false;
            }
            File zipFile = new File(mCacheDir, "bootanimation.zip");
            // try-with-resources closes the stream, which writes the zip's central directory,
            // before the copy step reads the file.
            try (ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile), 1024))) {
                // The boot animation zip must be stored without compression. STORED entries need
                // their size and CRC set before they are written, which is why putZipEntry reads
                // each file twice.
                outputStream.setLevel(Deflater.NO_COMPRESSION);
                outputStream.setMethod(ZipOutputStream.STORED);
                // desc.txt is the first entry, and the frames follow in list order.
                putZipEntry(outputStream, descFile, "desc.txt");

                for (int i = 0; i < mImages.size(); i++) {
                    File image = new File(mImages.get(i));
                    // Frames are numbered from 1 with at least two digits and always get a .jpg
                    // name, whatever the source format: index 0 becomes part0/01.jpg, and index 9
                    // becomes part0/10.jpg.
                    String filename = String.format(Locale.ENGLISH, "part0/%02d.jpg", (i + 1));
                    putZipEntry(outputStream, image, filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // If DeviceProperties reports the new partition layout, the zip goes to /hddata.
            // Otherwise, on Android 10 and later, HD_133T devices use vendor/odm/media and all
            // other devices use odm/media, and older releases use system/media.
            if (DeviceProperties.isNewPartition()) {
                return copyFileToHd(zipFile.getAbsolutePath());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (DeviceProperties.getDeviceType() == DeviceType.HD_133T) {
                        return copyFileToVendorMedia(zipFile.getAbsolutePath(), "vendor/odm/media/bootanimation.zip");
                    } else {
                        return copyFileToODMMedia(zipFile.getAbsolutePath(), "odm/media/bootanimation.zip");
                    }
                } else {
                    return copyFile(zipFile.getAbsolutePath(), "system/media/bootanimation.zip");
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // If the activity is gone, the result is dropped and nothing is shown.
            BootLogoActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.onUpdateBootLogoComplete(success);
            }
        }

        private boolean copyFile(String from, String to) {
            // The remount target and option order vary by device type and SDK level. The 972S
            // remounts root instead of /system.
            String remount = DeviceProperties.getDeviceType() == DeviceType.HD_972S ?
                    "mount -o rw -o remount /" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    "mount -o rw,remount /system" : "mount -o remount,rw /system";
            // The remount, copy, chmod and sync run in order in one root call; only the exit code
            // of that call decides success.
            CommandLine.ExecuteResult result = CommandLine.executeSu(remount,
                    "cp " + from + " " + to, "chmod 777 " + to, "sync");
            Log.d(TAG, "copy file: " + result);
            if (result.exitCode != 0) {
                return false;
            }
            return true;
        }

        private boolean copyFileToODMMedia(String from, String to) {
            String remount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    "mount -o rw -o remount /odm" : "mount -o remount,rw /odm";
            // The remount's result is not checked; only the exit code of the later copy counts.
            CommandLine.executeSu(remount);

            // The media folder is created and made world-writable only if the app cannot see it
            // already.
            if (!new File("/odm/media/").exists()) {
                CommandLine.executeSu("mkdir /odm/media/");
                CommandLine.ExecuteResult dirResult = CommandLine.executeSu("chmod 777 /odm/media/");
                Log.d(TAG, "copyFileToODMMedia: +++" + dirResult);
            }

            CommandLine.ExecuteResult result = CommandLine.executeSu("cp " + from + " " + to,
                    "chmod 777 " + to, "sync");
            Log.d(TAG, "copy file: " + result);
            if (result.exitCode != 0) {
                return false;
            }
            return true;
        }

        private boolean copyFileToVendorMedia(String from, String to) {
            // Same steps as the ODM copy, but it remounts /vendor and works under
            // /vendor/odm/media.
            CommandLine.executeSu("mount -o rw -o remount /vendor");

            if (!new File("/vendor/odm/media/").exists()) {
                CommandLine.executeSu("mkdir /vendor/odm/media/");
                CommandLine.ExecuteResult dirResult = CommandLine.executeSu(
                        "chmod 777 /vendor/odm/media/");
                Log.d(TAG, "copyFileToODMMedia: +++" + dirResult);
            }

            CommandLine.ExecuteResult result = CommandLine.executeSu("cp " + from + " " + to,
                    "chmod 777 " + to, "sync");
            Log.d(TAG, "copy file: " + result);
            if (result.exitCode != 0) {
                return false;
            }
            return true;
        }

        private boolean copyFileToHd(String from) {
            // No remount is needed for this path, and the copied file gets mode 644 rather than
            // 777.
            CommandLine.ExecuteResult result = CommandLine.executeSu("cp " + from + " " + BOOT_FILE,
                    "chmod 644 " + BOOT_FILE, "sync");
            Log.d(TAG, "copy file: " + result);
            if (result.exitCode != 0) {
                return false;
            }
            return true;
        }

        /**
         * The file is read twice, once for the CRC and size and once for its bytes, so it must not
         * change between the two passes.
         */
        private void putZipEntry(ZipOutputStream zipOut, File file, String name) throws
                IOException {
            ZipEntry zipEntry = createZipEntry(file, name);
            writeZipEntry(zipOut, file, zipEntry);
        }

        /**
         * The file is read in 1024-byte chunks to sum its CRC and length. For example, a 2500-byte
         * file is read as 1024, 1024 and 452 bytes, which gives a size of 2500.
         */
        private ZipEntry createZipEntry(File file, String destName) throws IOException {
            try (FileInputStream fis = new FileInputStream(file)) {
                ZipEntry entry = new ZipEntry(destName);
                CRC32 crc32 = new CRC32();
                long size = 0;
                int bytesRead;
                byte[] buffer = new byte[1024];

                while ((bytesRead = fis.read(buffer)) != -1) {
                    crc32.update(buffer, 0, bytesRead);
                    size += bytesRead;
                }

                entry.setCrc(crc32.getValue());
                entry.setSize(size);
                return entry;
            }
        }

        private void writeZipEntry(ZipOutputStream stream, File file, ZipEntry entry) throws
                IOException {
            try (FileInputStream fis = new FileInputStream(file)) {
                // For a STORED entry, the size and CRC set earlier are checked when the entry is
                // closed, and a mismatch throws, which fails the whole update.
                stream.putNextEntry(entry);
                int bytesRead;
                byte[] buffer = new byte[1024];

                while ((bytesRead = fis.read(buffer)) != -1) {
                    stream.write(buffer, 0, bytesRead);
                }
                stream.flush();
                stream.closeEntry();
            }
        }
    }
}
