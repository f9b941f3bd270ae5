/*
 * Lists image file paths in a RecyclerView, each bound into a fixed 160 px square ImageView. The
 * bitmap is decoded at a reduced size on bind, and decoding happens again each time a row is
 * bound.
 */
package cn.fenvinor.toolbox.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows image files, each as a thumbnail.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {
    /**
     * Side of each cell in pixels, and the smallest width and height decodeThumbnail lets a
     * downsampled image shrink to.
     */
    private static final int THUMBNAIL_SIZE = 160;

    private final List<String> mImageList = new ArrayList<>();

    /**
     * Copies the paths; no change notification is sent here.
     */
    public void setImageList(List<String> imageList) {
        // Callers must notify the adapter afterwards; a null list just empties it.
        mImageList.clear();
        if (imageList != null) {
            mImageList.addAll(imageList);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(4, 4, 4, 4);
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageBitmap(decodeThumbnail(mImageList.get(position)));
    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    /**
     * Reads only the bounds first, then doubles the sample size while both halved sides stay at
     * least THUMBNAIL_SIZE. Example: 1920x1080 goes from 1 to 2 (960x540) to 4 (480x270); 8 would
     * give 135 high, so 4 is used. An undecodable file gives no usable bounds, so sample stays 1,
     * and the null result leaves the cell empty.
     */
    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageViewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
