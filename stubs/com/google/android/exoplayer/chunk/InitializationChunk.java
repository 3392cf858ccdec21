// Stand-in for the ExoPlayer 1.x API: the initialization segment of a stream.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

public class InitializationChunk extends Chunk {

    public InitializationChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format) {
        super(dataSource, dataSpec, TYPE_MEDIA_INITIALIZATION, trigger, format);
    }

    /**
     * The PSSH boxes of the loaded segment's moov, or null when it has none.
     */
    public DrmInitData getDrmInitData() {
        return readDrmInitData();
    }
}
