package com.branovex.android.network;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.downloader.ZipDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The player's data source: "zip" URIs (entries of a downloaded container, see
 * {@link com.branovex.android.downloader.ContainerUtils}) are read by a {@link ZipDataSource};
 * files, assets, content and HTTP(S) URIs by a {@link DefaultUriDataSource} over the given
 * HTTP data source. Remembers the URI it last opened.
 * <p>
 * The plugins hand one instance to several loaders (segments, side-loaded subtitles), each on its own
 * thread: a load holds the source from open to close, and the others wait for it.
 */
public class ExtendedDataSource implements UriDataSource {

    private static final String SCHEME_ZIP = "zip";

    private final UriDataSource defaultDataSource;
    private final UriDataSource zipDataSource;
    private final ReentrantLock lock = new ReentrantLock();
    private UriDataSource dataSource;
    private Uri lastUri;

    public ExtendedDataSource(@NonNull Context context, @Nullable TransferListener listener, @NonNull HttpDataSource httpDataSource) {
        this.defaultDataSource = new DefaultUriDataSource(context, listener, httpDataSource);
        this.zipDataSource = new ZipDataSource(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        lock.lock();
        lastUri = dataSpec.uri;
        dataSource = SCHEME_ZIP.equals(dataSpec.uri.getScheme()) ? zipDataSource : defaultDataSource;
        try {
            return dataSource.open(dataSpec);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (!lock.isHeldByCurrentThread()) {
            return;
        }
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } finally {
            dataSource = null;
            lock.unlock();
        }
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    /**
     * @return the URI of the last open, also after the source was closed
     */
    @Nullable
    public Uri getLastUri() {
        return lastUri;
    }
}
