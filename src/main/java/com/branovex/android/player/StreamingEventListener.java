package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer.chunk.Format;

/**
 * Format change times are in microseconds, while the load and discard callbacks take media times
 * in milliseconds.
 */
public interface StreamingEventListener {
    /**
     * Called when the format of the media being consumed by the player changes.
     *
     * @param trigger                 The format trigger.
     * @param sampleMediaTimeUs       The media time of the data to which the format change applies.
     * @param representationElement   Optional quality element or null for non adaptive streams.
     * @param videoFormat             The format.
     */
    public void onVideoFormatChange(@NonNull Format videoFormat, int trigger, long sampleMediaTimeUs, @Nullable VideoTrackQuality representationElement);

    /**
     * Unlike the video callback, audio changes carry no quality element.
     */
    public void onAudioFormatChange(@NonNull Format audioFormat, int trigger, long sampleMediaTimeUs);

    void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

    void onLoadStarted(int sourceId, long length, int type, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs,
                         long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(int sourceId, long bytesLoaded);
}
