// Stand-in for the ExoPlayer 1.x API: the sample source of HLS content.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.ChunkSampleSource;

/**
 * Loads the segments its HLS chunk source names; each enabled track (video, audio) reads every
 * segment as one sample.
 */
public final class HlsSampleSource extends ChunkSampleSource {

    /**
     * The events of an HLS sample source.
     */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        super(chunkSource, loadControl, bufferSizeContribution, eventHandler,
                (BaseChunkSampleSourceEventListener) eventListener, eventSourceId);
    }
}
