// Stand-in for the ExoPlayer 1.x API: a source of chunks for a chunk sample source.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;

import java.io.IOException;
import java.util.List;

/**
 * Offers tracks from a manifest and, for the enabled one, says which chunk to load next.
 */
public interface ChunkSource {

    void maybeThrowError() throws IOException;

    /**
     * Returns whether the tracks are known.
     */
    boolean prepare();

    int getTrackCount();

    MediaFormat getFormat(int track);

    void enable(int track);

    void continueBuffering(long playbackPositionUs);

    /**
     * Puts into {@code out} the chunk to load after the queue (the media chunks loaded and not yet
     * read), or for an empty queue the chunk at the position.
     */
    void getChunkOperation(List<? extends MediaChunk> queue, long playbackPositionUs, ChunkOperationHolder out);

    void onChunkLoadCompleted(Chunk chunk);

    void disable(List<? extends MediaChunk> queue);
}
