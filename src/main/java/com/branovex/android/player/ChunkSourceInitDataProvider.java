/*
 * Supplies DRM initialization data for a renderer, either from data already parsed from the
 * manifest or by downloading the first chunk of a chunk source. When manifest data was given, it
 * is returned without any network access. Otherwise the chunk source is prepared and enabled on
 * track 0 and asked for its first chunk. That chunk is loaded and its DRM data returned. If no
 * suitable chunk is produced, the result is null.
 */
package com.branovex.android.player;

import android.util.Log;

import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.InitializationChunk;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.drm.DrmInitData;

import java.util.ArrayList;
import java.util.List;

class ChunkSourceInitDataProvider implements TrackRendererPlugin.InitDataProvider {

    private static final String TAG = "ChunkInitDataProvider";
    private final ChunkSource chunkSource;
    /**
     * Null when built with the one-argument constructor, which makes loadInitData fetch from the
     * chunk source instead.
     */
    private final DrmInitData manifestInitData;

    public ChunkSourceInitDataProvider(ChunkSource chunkSource) {
        this.chunkSource = chunkSource;
        manifestInitData = null;
    }

    public ChunkSourceInitDataProvider(ChunkSource chunkSource, DrmInitData manifestInitData) {
        this.chunkSource = chunkSource;
        this.manifestInitData = manifestInitData;
    }

    @Override
    public DrmInitData loadInitData() throws Exception {
        if (manifestInitData != null) {
            Log.i(TAG, "Using init data from manifest");
            return manifestInitData;
        } else {
            Log.i(TAG, "Fetching Init segments");
            // An empty queue with position 0 makes the source pick the first chunk of the stream.
            final List<MediaChunk> queue = new ArrayList<MediaChunk>();
            ChunkOperationHolder out = new ChunkOperationHolder();
            // The source must be prepared and a track enabled before getChunkOperation can produce
            // a chunk, so these three calls run in this order.
            chunkSource.prepare();
            chunkSource.enable(0);
            chunkSource.getChunkOperation(queue, 0, out);
            // No chunk means the source had nothing to load, so there is no init data to return.
            if (out.chunk == null) {
                return null;
            } else if (out.chunk instanceof InitializationChunk) {
                InitializationChunk initializationChunk = (InitializationChunk) out.chunk;
                // load() fetches the chunk on the calling thread and blocks until it finishes, so
                // DRM data is only available after it returns.
                initializationChunk.load();
                return initializationChunk.getDrmInitData();
            } else if (out.chunk instanceof ContainerMediaChunk) {
                ContainerMediaChunk containerMediaChunk = (ContainerMediaChunk) out.chunk;
                containerMediaChunk.load();
                return containerMediaChunk.getDrmInitData();
            } else {
                return null;
            }
        }
    }
}
