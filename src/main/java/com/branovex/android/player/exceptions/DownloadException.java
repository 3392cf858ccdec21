package com.branovex.android.player.exceptions;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * This exception is thrown when an exception occurred during the download of an individual quality segment.
 */
@SuppressWarnings("unused")
public class DownloadException extends IOException {
    private final int trackId;

    public DownloadException(int trackId, @NonNull IOException e) {
        // Only the wrapped exception's message, cause and stack trace are copied; the wrapped
        // exception itself does not become the cause. Copying the stack trace points the trace at
        // the original throw site.
        super(e.getMessage(), e.getCause());
        this.trackId = trackId;
        setStackTrace(e.getStackTrace());
    }


    public int getTrackId() {
        return trackId;
    }
}
