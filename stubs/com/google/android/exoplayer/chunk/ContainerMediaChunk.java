// Stand-in for the ExoPlayer 1.x API: a media chunk in an MP4 container (a fragment).
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

public class ContainerMediaChunk extends MediaChunk {

    private final DrmInitData drmInitData;

    /**
     * @param drmInitData The DRM init data that the manifest or the initialization segment gives,
     *     or null.
     */
    public ContainerMediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format, long startTimeUs,
                               long endTimeUs, int chunkIndex, DrmInitData drmInitData) {
        super(dataSource, dataSpec, trigger, format, startTimeUs, endTimeUs, chunkIndex);
        this.drmInitData = drmInitData;
    }

    /**
     * The DRM init data given, else the PSSH boxes of the loaded fragment; null when there is none.
     */
    public DrmInitData getDrmInitData() {
        return drmInitData != null ? drmInitData : readDrmInitData();
    }
}
