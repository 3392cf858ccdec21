// Stand-in for the ExoPlayer 1.x API: loads a manifest off the calling thread and keeps the latest one.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/**
 * Loads the manifest at a URL on a worker thread. {@link #singleLoad} hands one result to a
 * callback on a given looper; while enabled, {@link #requestRefresh} reloads it (for live
 * manifests) and {@link #getManifest} gives the latest.
 */
public class ManifestFetcher<T> {

    /**
     * Receives the result of {@link #singleLoad}.
     */
    public interface ManifestCallback<T> {

        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    private volatile T manifest;
    private volatile long manifestLoadCompleteTimestamp;
    private int enabledCount;
    private boolean refreshing;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    /**
     * Loads the manifest once and calls back on the looper with it or with the error.
     */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try {
                    final T result = load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(result);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The latest manifest, or null before the first load.
     */
    public T getManifest() {
        return manifest;
    }

    /**
     * The {@link SystemClock#elapsedRealtime()} at which the latest manifest finished loading.
     */
    public long getManifestLoadCompleteTimestamp() {
        return manifestLoadCompleteTimestamp;
    }

    public synchronized void enable() {
        enabledCount++;
    }

    public synchronized void disable() {
        enabledCount--;
    }

    /**
     * Reloads the manifest in the background, unless disabled or already reloading. Errors keep the
     * last manifest.
     */
    public synchronized void requestRefresh() {
        if (enabledCount <= 0 || refreshing) {
            return;
        }
        refreshing = true;
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try {
                    load();
                } catch (IOException e) {
                    // The last manifest stays in use; the next request tries again.
                } finally {
                    synchronized (ManifestFetcher.this) {
                        refreshing = false;
                    }
                }
            }
        }.start();
    }

    private T load() throws IOException {
        T result;
        try {
            result = new UriLoadable<>(manifestUri, uriDataSource, parser).load();
        } catch (RuntimeException e) {
            throw new ParserException(e);
        }
        manifest = result;
        manifestLoadCompleteTimestamp = SystemClock.elapsedRealtime();
        return result;
    }
}
