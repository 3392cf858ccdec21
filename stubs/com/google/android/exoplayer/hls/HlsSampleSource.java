// Stand-in for the ExoPlayer 1.x API: the sample source of HLS content.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;

import java.io.IOException;

/**
 * Loads the segments its HLS chunk source names; each enabled track (video, audio) reads every
 * segment as one sample. An enabled subtitle rendition's track reads its own WebVTT segments, one
 * sample each, loaded by a sample source of its own.
 */
public final class HlsSampleSource extends ChunkSampleSource {

    /**
     * The events of an HLS sample source.
     */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private final HlsChunkSource chunkSource;
    private final LoadControl loadControl;
    private int textTrack = -1;
    private ChunkSampleSource textSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        super(chunkSource, loadControl, bufferSizeContribution, eventHandler,
                (BaseChunkSampleSourceEventListener) eventListener, eventSourceId);
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
    }

    @Override
    public synchronized void enable(int track, long positionUs) {
        ChunkSource renditionSource = chunkSource.getRenditionSource(track);
        if (renditionSource == null) {
            super.enable(track, positionUs);
            return;
        }
        textTrack = track;
        textSource = new ChunkSampleSource(renditionSource, loadControl, 0, null, null, 0);
        textSource.enable(0, positionUs);
    }

    @Override
    public synchronized boolean continueBuffering(int track, long positionUs) {
        if (track != textTrack) {
            return super.continueBuffering(track, positionUs);
        }
        // The rendition's media playlist is loaded on the way.
        return textSource.prepare(positionUs) && textSource.continueBuffering(0, positionUs);
    }

    @Override
    public synchronized long readDiscontinuity(int track) {
        return track == textTrack ? textSource.readDiscontinuity(0) : super.readDiscontinuity(track);
    }

    @Override
    public synchronized int readData(int track, long positionUs, MediaFormatHolder formatHolder,
                                     SampleHolder sampleHolder) {
        return track == textTrack ? textSource.readData(0, positionUs, formatHolder, sampleHolder)
                : super.readData(track, positionUs, formatHolder, sampleHolder);
    }

    @Override
    public synchronized void seekToUs(long positionUs) {
        super.seekToUs(positionUs);
        if (textSource != null) {
            textSource.seekToUs(positionUs);
        }
    }

    @Override
    public synchronized void maybeThrowError() throws IOException {
        super.maybeThrowError();
        if (textSource != null) {
            textSource.maybeThrowError();
        }
    }

    @Override
    public synchronized void disable(int track) {
        if (track != textTrack) {
            super.disable(track);
            return;
        }
        textSource.disable(0);
        textSource.release();
        textSource = null;
        textTrack = -1;
    }
}
