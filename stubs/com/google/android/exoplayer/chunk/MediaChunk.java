// Stand-in for the ExoPlayer 1.x API: a chunk that holds media for a span of time.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

/**
 * Media from {@link #startTimeUs} to {@link #endTimeUs}; {@link #chunkIndex} is its number in the
 * stream, used to ask for the next one.
 */
public class MediaChunk extends Chunk {

    public final long startTimeUs;
    public final long endTimeUs;
    public final int chunkIndex;

    public MediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format, long startTimeUs,
                      long endTimeUs, int chunkIndex) {
        super(dataSource, dataSpec, TYPE_MEDIA, trigger, format);
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.chunkIndex = chunkIndex;
    }
}
