/*
 * Loads images from URLs into ImageViews through two cache levels. loadImage checks the in-memory
 * map first. On a miss it shows the optional placeholder and queues an ImageLoaderTask on the
 * thread pool. The task looks for a file in cacheDir named by the MD5 of the URL and downloads the
 * image into that file if none decodes. On the main thread the bitmap then goes into the memory
 * map and onto the view. The tasks map links each view to its latest task, so a new request for
 * that view cancels the older one.
 */
package com.branovex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.branovex.utils.HashUtils;
import com.branovex.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LazyImageLoader {

    private static final String TAG = "LazyImageLoader";

    private static final int MIN_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int MAX_POOL_SIZE = Math.max(5, MIN_POOL_SIZE);
    private static final int KEEP_ALIVE_TIME = 5;

    /**
     * In-memory bitmaps keyed by the name a task stores under. They are added only on the main
     * thread in onPostExecute and removed by clearCache.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Holds the latest task per view, so a new request for the same view can cancel the previous
     * one before its image lands.
     */
    private final Map<ImageView, ImageLoaderTask> tasks = new HashMap<>();
    private final File cacheDir;
    /**
     * -1 means no placeholder; every place that shows it checks for -1 first.
     */
    @DrawableRes
    private final int stubId;
    private final ExecutorService executor;

    public LazyImageLoader(@NonNull Context context) {
        this(context, -1);
    }

    public LazyImageLoader(@NonNull Context context, @DrawableRes int defaultImg) {
        this(context, null, defaultImg);
    }

    public LazyImageLoader(@NonNull Context context, @Nullable String sdcardDirName, @DrawableRes int defaultImg) {
        this.stubId = defaultImg;
        // External storage is used only when a folder name is given and storage is mounted;
        // otherwise the app's private cache dir is used.
        if (sdcardDirName != null && isMediaMounted()) {
            this.cacheDir = new File(Environment.getExternalStorageDirectory(), sdcardDirName);
        } else {
            this.cacheDir = context.getCacheDir();
        }

        // Because the work queue is unbounded, ThreadPoolExecutor only starts threads up to the
        // core count and queues the rest; MAX_POOL_SIZE and the keep-alive in seconds matter only
        // above it. With 4 processors the core is 4 and the maximum 5.
        this.executor = new ThreadPoolExecutor(MIN_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        // A failure to create the folder is only logged. Later lookups find no file, and writing
        // the download then throws an IOException that the task logs.
        if (!this.cacheDir.exists() && !this.cacheDir.mkdirs()) {
            Log.w(TAG, "Unable to create cache dir " + this.cacheDir.getAbsolutePath());
        }
    }


    private boolean isMediaMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void loadImage(@NonNull String url,
                          @NonNull ImageView imageView,
                          int width) {
        // A memory hit sets the bitmap at once on the calling thread; a miss shows the stub and
        // starts a background load.
        if (cache.containsKey(url)) {
            imageView.setImageBitmap(cache.get(url));
        } else {
            if (stubId != -1) {
                imageView.setImageResource(stubId);
            }
            queuePhoto(url, url, imageView, width);
        }
    }

    public void loadImage(@NonNull String url,
                          @NonNull String name,
                          @NonNull ImageView imageView,
                          int width) {
        if (cache.containsKey(name)) {
            imageView.setImageBitmap(cache.get(name));
        } else {
            if (stubId != -1) {
                imageView.setImageResource(stubId);
            }
            queuePhoto(url, name, imageView, width);
        }
    }

    public void displayImage(@NonNull String url,
                             @NonNull String name,
                             @NonNull Context activity,
                             @NonNull ImageView imageView,
                             int widthToScale) {
        loadImage(url, name, imageView, widthToScale);
    }

    public void setPlaceHolder(@NonNull ImageView imageView){
        if (stubId != -1) {
            imageView.setImageResource(stubId);
        }
    }


    private void queuePhoto(String url, String name, ImageView imageView, int widthToScale) {
        // cancel(true) interrupts a running task, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the older image never overwrites this request.
        ImageLoaderTask imageLoaderTask = tasks.get(imageView);
        if (imageLoaderTask != null) {
            imageLoaderTask.cancel(true);
        }

        final PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView, widthToScale);
        final ImageLoaderTask task = new ImageLoaderTask(photoToLoad);
        tasks.put(imageView, task);
        task.executeOnExecutor(executor);
    }


    /**
     * Tries the file cache first. A missing or undecodable file falls through to a download that
     * overwrites cacheFile and is then decoded again, so the result can still be null.
     * IOExceptions go up to doInBackground.
     */
    private Bitmap getBitmap(String url, String filename, int widthToScale) throws IOException {
        File cacheFile = new File(cacheDir, filename);

        //from SD cache
        Bitmap bitmap = decodeFile(cacheFile, widthToScale);
        if (bitmap != null)
            return bitmap;


        Log.i(TAG, "Downloading image " + url);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new URL(url).openStream();
            os = new FileOutputStream(cacheFile);
            IOUtils.copy(is, os);
            return decodeFile(cacheFile, widthToScale);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Reads the whole file into memory and hands the bytes and width to ImageUtils.downsizeBitmap;
     * a null bitmap or one with height 0 gives null.
     */
    private Bitmap decodeFile(File file, int width) throws IOException {
        if (file ==null || !file.exists()) {
            return null;
        }

        FileInputStream in = null;
        Bitmap bitmap;
        try {
            in = new FileInputStream(file);
            bitmap = ImageUtils.downsizeBitmap(IOUtils.toByteArray(in), width);
            if (bitmap != null && bitmap.getHeight() > 0) {
                return bitmap;
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    public void shutdown() {
        // shutdownNow interrupts running loads and drops queued ones, and the executor then
        // accepts no new tasks, so call this only once the loader is no longer used.
        executor.shutdownNow();
    }

    public void stopThread() {
        shutdown();
    }

    /**
     * Deletes only the direct entries of cacheDir; a subfolder that still holds files fails to
     * delete and is logged, not removed.
     */
    public void clearCache() {
        cache.clear();
        // listFiles gives null when the folder is missing or cannot be read.
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null) {
            //delete cache files
            for (File f : files) {
                if (!f.delete()) {
                    Log.w(TAG, "Unable to delete cache file " + f.getAbsolutePath());
                }
            }
        }
    }

    private final class PhotoToLoad {
        final String url;
        final String name;
        final ImageView imageView;
        final int widthToScale;

        PhotoToLoad(String url, ImageView imageView, int widthToScale) {
            this.url = url;
            // The MD5 of the URL is both the cache file name and the memory-cache key, so the same
            // URL maps to the same file for any loader sharing cacheDir.
            this.name = HashUtils.md5(url);
            this.imageView = imageView;
            this.widthToScale = widthToScale;
        }
    }


    private final class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap> {
        final PhotoToLoad source;

        ImageLoaderTask(PhotoToLoad source) {
            this.source = source;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bmp;
            try {
                bmp = getBitmap(source.url, source.name, source.widthToScale);
            } catch (IOException e) {
                Log.e(TAG, "Error while loading image from " + source.url + ": " + e.getMessage());
                bmp = null;
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a null result leaves the placeholder in place and is not
            // cached.
            if (bitmap != null) {
                cache.put(source.name, bitmap);
                source.imageView.setImageBitmap(bitmap);
            }
        }

    }

}
