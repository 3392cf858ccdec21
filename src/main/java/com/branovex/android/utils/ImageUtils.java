package com.branovex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

/**
 * Bitmap helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes an image and scales it down to the given width, keeping its aspect ratio. A width of
     * zero or less, or one not below the image's own, keeps the size.
     *
     * @return the bitmap, or null when the data cannot be decoded
     */
    @Nullable
    public static Bitmap downsizeBitmap(byte[] data, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decode with the largest power-of-two reduction that stays at least as wide as wanted
        if (width > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= width) {
            return bitmap;
        }
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
