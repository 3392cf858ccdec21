// Stand-in for the ExoPlayer 1.x API: the loading and format events of a chunk or HLS sample source.
package com.google.android.exoplayer.chunk;

import java.io.IOException;

/**
 * Times are media times in ms; {@code sourceId} is the id the sample source was given.
 */
public interface BaseChunkSampleSourceEventListener {

    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                       long mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs,
                         long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(int sourceId, long bytesLoaded);

    void onLoadError(int sourceId, IOException e);

    void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

    /**
     * The media read from the source has a new format from the given position on.
     */
    void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
}
