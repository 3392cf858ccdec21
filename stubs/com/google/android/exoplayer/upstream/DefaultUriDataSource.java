// Stand-in for the ExoPlayer 1.x API: reads file, asset and content URIs itself and hands http(s) URIs to an HTTP data source.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * "file" URIs and URIs without a scheme are files, except those under /android_asset/, which are
 * assets, as are "asset" URIs; "content" URIs go through the content resolver; the rest over HTTP.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final TransferListener listener;
    private final UriDataSource httpDataSource;

    private UriDataSource openHttpSource;
    private InputStream inputStream;
    private String uriString;
    private long bytesRemaining;

    public DefaultUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.httpDataSource = httpDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Opening again without a close is not checked here; ExoPlayer's source fails a state
        // check when one is already open.
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (scheme == null || "file".equals(scheme)) {
            if (path != null && path.startsWith(ASSET_PREFIX)) {
                return openStream(dataSpec, context.getAssets().open(path.substring(ASSET_PREFIX.length())), -1);
            }
            File file = new File(path);
            return openStream(dataSpec, new FileInputStream(file), file.length());
        } else if ("asset".equals(scheme)) {
            // An asset URI whose path begins with /android_asset/ keeps that prefix here;
            // ExoPlayer's asset source strips it.
            String assetPath = path.startsWith("/") ? path.substring(1) : path;
            return openStream(dataSpec, context.getAssets().open(assetPath), -1);
        } else if ("content".equals(scheme)) {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream == null) {
                throw new IOException("Could not open " + uri);
            }
            return openStream(dataSpec, stream, -1);
        }
        openHttpSource = httpDataSource;
        return httpDataSource.open(dataSpec);
    }

    private long openStream(DataSpec dataSpec, InputStream stream, long totalLength) throws IOException {
        inputStream = stream;
        uriString = dataSpec.uri.toString();
        long toSkip = dataSpec.position;
        while (toSkip > 0) {
            long skipped = stream.skip(toSkip);
            if (skipped <= 0) {
                throw new EOFException();
            }
            toSkip -= skipped;
        }
        if (dataSpec.length != -1) {
            bytesRemaining = dataSpec.length;
        } else {
            bytesRemaining = totalLength == -1 ? -1 : totalLength - dataSpec.position;
        }
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (openHttpSource != null) {
            return openHttpSource.read(buffer, offset, readLength);
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int toRead = bytesRemaining == -1 ? readLength : (int) Math.min(bytesRemaining, readLength);
        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            if (bytesRemaining != -1) {
                throw new EOFException();
            }
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public String getUri() {
        return openHttpSource != null ? openHttpSource.getUri() : uriString;
    }

    @Override
    public void close() throws IOException {
        if (openHttpSource != null) {
            try {
                openHttpSource.close();
            } finally {
                openHttpSource = null;
            }
        } else if (inputStream != null) {
            try {
                inputStream.close();
            } finally {
                inputStream = null;
                uriString = null;
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        }
    }
}
