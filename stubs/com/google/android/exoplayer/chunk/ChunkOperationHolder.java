// Stand-in for the ExoPlayer 1.x API: what a chunk source answers when asked for the next chunk.
package com.google.android.exoplayer.chunk;

public final class ChunkOperationHolder {

    /** The chunk to load next, or null when there is none yet. */
    public Chunk chunk;
    /** Whether the stream has no more chunks. */
    public boolean endOfStream;
}
