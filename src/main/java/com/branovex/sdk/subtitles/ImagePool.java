/*
 * Loads subtitle images over a URL and caches the decoded bitmaps in memory for the life of the
 * pool. The cache key is the image URI alone, so the same name under another base URL returns the
 * first bitmap. Failed loads are not cached, so each later call retries and again returns null.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

class ImagePool {
    private static final String TAG = "ImagePool";
    private final HashMap<String, Bitmap> imagePool = new HashMap<>();

    public Bitmap getImage(String baseUrl, String imageURI) {
        if (!imagePool.containsKey(imageURI)) {

            Bitmap image = null;
            try {
                // appendPath adds the image URI as one encoded segment after the base path.
                image = loadImageFromUrl(Uri.parse(baseUrl).buildUpon().appendPath(imageURI).build());
            } catch (IOException e) {
                Log.e(TAG, "Unable to load subtitle image from '" + imageURI + "': " + e.getMessage(), e);
            }
            if (image != null) {
                imagePool.put(imageURI, image);
            } else {
                Log.e(TAG, "Unable to load subtitle image from: " + imageURI);
            }
        }
        return imagePool.get(imageURI);
    }

    private Bitmap loadImageFromUrl(Uri imageURI) throws IOException {
        URL url = new URL(imageURI.toString());
        try (InputStream in = url.openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
