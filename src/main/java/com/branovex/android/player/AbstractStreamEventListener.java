package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer.chunk.Format;

/**
 * Extend AbstractStreamEventListener if you just need a few of the methods defined in the original interface.
 */
public abstract class AbstractStreamEventListener implements StreamingEventListener {
    /**
     * All callbacks are empty no-ops, so a subclass overrides only what it needs. The quality
     * argument may be null here.
     */
    @Override
    public void onVideoFormatChange(@NonNull Format format, int trigger, long positionMs, @Nullable VideoTrackQuality quality) {
        // nothing on purpose
    }

    @Override
    public void onAudioFormatChange(@NonNull Format format, int trigger, long positionMs) {
        // nothing on purpose
    }

    /**
     * Format is nullable on the load callbacks, so overrides must null-check it before reading any
     * field.
     */
    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        // nothing on purpose
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
        // nothing on purpose
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        // nothing on purpose
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
        // nothing on purpose
    }
}
