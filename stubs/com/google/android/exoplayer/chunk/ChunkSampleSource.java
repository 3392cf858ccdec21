// Stand-in for the ExoPlayer 1.x API: a sample source that loads the chunks a chunk source names.
package com.google.android.exoplayer.chunk;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the chunks of the enabled tracks on a loader thread, while the load control allows, and
 * hands each loaded media chunk to each enabled track as one sample (its bytes; nothing is
 * decoded), after the track's format and DRM init data. Reports loads and format changes to its
 * listener.
 */
public class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    /**
     * The events of a chunk sample source.
     */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private static final int MAX_LOAD_ATTEMPTS = 3;

    private final ChunkSource chunkSource;
    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final BaseChunkSampleSourceEventListener eventListener;
    private final int eventSourceId;

    /** Loaded media chunks from the oldest one an enabled track has still to read; the last loaded one stays. */
    private final List<MediaChunk> mediaChunks = new ArrayList<>();
    private final Map<Integer, TrackState> enabledTracks = new HashMap<>();
    private final Map<Integer, Long> pendingDiscontinuities = new HashMap<>();
    private ExecutorService loader;
    private int registrations;
    private boolean prepared;
    private long downstreamPositionUs;
    private boolean loading;
    private int loadGeneration;
    private boolean loadingFinished;
    private Format downstreamFormat;
    private IOException loadError;
    private int loadErrorCount;
    private long nextLoadTimeMs;

    /**
     * The bufferSizeContribution argument is ignored in this stub, and the source never registers
     * with the load control. ExoPlayer's ChunkSampleSource registers itself with the load control
     * using that contribution.
     */
    public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                             Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this(chunkSource, loadControl, bufferSizeContribution, eventHandler,
                (BaseChunkSampleSourceEventListener) eventListener, eventSourceId);
    }

    protected ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                                Handler eventHandler, BaseChunkSampleSourceEventListener eventListener,
                                int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized SampleSourceReader register() {
        registrations++;
        return this;
    }

    @Override
    public synchronized void maybeThrowError() throws IOException {
        if (loadError != null && loadErrorCount >= MAX_LOAD_ATTEMPTS) {
            throw loadError;
        }
        chunkSource.maybeThrowError();
    }

    @Override
    public synchronized boolean prepare(long positionUs) {
        if (!prepared && chunkSource.prepare()) {
            prepared = true;
            loader = Executors.newSingleThreadExecutor();
        }
        return prepared;
    }

    @Override
    public synchronized int getTrackCount() {
        return chunkSource.getTrackCount();
    }

    @Override
    public synchronized MediaFormat getFormat(int track) {
        return chunkSource.getFormat(track);
    }

    @Override
    public synchronized void enable(int track, long positionUs) {
        if (enabledTracks.isEmpty()) {
            downstreamPositionUs = positionUs;
            clearLoads();
        }
        enabledTracks.put(track, new TrackState());
        chunkSource.enable(track);
    }

    @Override
    public synchronized boolean continueBuffering(int track, long positionUs) {
        downstreamPositionUs = positionUs;
        chunkSource.continueBuffering(positionUs);
        maybeStartLoading();
        return loadingFinished || getLoadedEndUs() > positionUs;
    }

    @Override
    public synchronized long readDiscontinuity(int track) {
        Long positionUs = pendingDiscontinuities.remove(track);
        return positionUs == null ? NO_DISCONTINUITY : positionUs;
    }

    @Override
    public synchronized int readData(int track, long positionUs, MediaFormatHolder formatHolder,
                                     SampleHolder sampleHolder) {
        downstreamPositionUs = positionUs;
        TrackState state = enabledTracks.get(track);
        if (state == null || pendingDiscontinuities.containsKey(track)) {
            return NOTHING_READ;
        }
        if (state.nextChunk >= mediaChunks.size()) {
            return loadingFinished ? END_OF_STREAM : NOTHING_READ;
        }
        MediaChunk chunk = mediaChunks.get(state.nextChunk);
        if (!chunk.format.equals(downstreamFormat)) {
            downstreamFormat = chunk.format;
            notifyDownstreamFormatChanged(chunk.format, chunk.trigger, chunk.startTimeUs);
        }
        if (!chunk.format.equals(state.format)) {
            state.format = chunk.format;
            formatHolder.format = getMediaFormat(track, chunk.format);
            formatHolder.drmInitData = chunk instanceof ContainerMediaChunk
                    ? ((ContainerMediaChunk) chunk).getDrmInitData() : null;
            return FORMAT_READ;
        }
        byte[] data = chunk.getData();
        if (sampleHolder.ensureSpaceForWrite(data.length)) {
            sampleHolder.data.put(data);
            sampleHolder.size = data.length;
        }
        sampleHolder.timeUs = chunk.startTimeUs;
        state.nextChunk++;
        discardReadChunks();
        return SAMPLE_READ;
    }

    /**
     * The track's format, with the size of the chunk's format for video.
     */
    private MediaFormat getMediaFormat(int track, Format format) {
        MediaFormat trackFormat = chunkSource.getFormat(track);
        if (MimeTypes.isVideo(trackFormat.mimeType) && format.width > 0 && format.height > 0) {
            return MediaFormat.createVideoFormat(trackFormat.trackId, trackFormat.mimeType, format.bitrate,
                    trackFormat.durationUs, format.width, format.height);
        }
        return trackFormat;
    }

    @Override
    public synchronized void seekToUs(long positionUs) {
        downstreamPositionUs = positionUs;
        clearLoads();
        for (Integer track : enabledTracks.keySet()) {
            enabledTracks.put(track, new TrackState());
            pendingDiscontinuities.put(track, positionUs);
        }
    }

    @Override
    public synchronized long getBufferedPositionUs() {
        if (loadingFinished) {
            return TrackRenderer.END_OF_TRACK_US;
        }
        return Math.max(downstreamPositionUs, getLoadedEndUs());
    }

    @Override
    public synchronized void disable(int track) {
        enabledTracks.remove(track);
        pendingDiscontinuities.remove(track);
        if (enabledTracks.isEmpty()) {
            chunkSource.disable(mediaChunks);
            clearLoads();
        }
    }

    @Override
    public synchronized void release() {
        if (--registrations <= 0 && loader != null) {
            loader.shutdownNow();
            loader = null;
        }
    }

    private long getLoadedEndUs() {
        return mediaChunks.isEmpty() ? -1 : mediaChunks.get(mediaChunks.size() - 1).endTimeUs;
    }

    private void clearLoads() {
        // In this stub, the running load is not stopped here. Its result is dropped later by the
        // loadGeneration check in startLoading. ExoPlayer's source cancels the load on its loader.
        if (loading) {
            // The canceled load is always reported with 0 bytes in this stub. ExoPlayer reports
            // how many bytes the canceled chunk had loaded.
            final long bytes = 0;
            notify(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadCanceled(eventSourceId, bytes);
                }
            });
        }
        loadGeneration++;
        loading = false;
        loadingFinished = false;
        loadError = null;
        loadErrorCount = 0;
        mediaChunks.clear();
        downstreamFormat = null;
    }

    /**
     * Drops the chunks that every enabled track has read, but the last loaded one.
     */
    private void discardReadChunks() {
        int minRead = Integer.MAX_VALUE;
        for (TrackState state : enabledTracks.values()) {
            minRead = Math.min(minRead, state.nextChunk);
        }
        int discard = Math.min(minRead, mediaChunks.size() - 1);
        if (discard > 0) {
            mediaChunks.subList(0, discard).clear();
            for (TrackState state : enabledTracks.values()) {
                state.nextChunk -= discard;
            }
        }
    }

    private void maybeStartLoading() {
        if (loader == null || enabledTracks.isEmpty() || loading || loadingFinished
                || SystemClock.elapsedRealtime() < nextLoadTimeMs
                || loadErrorCount >= MAX_LOAD_ATTEMPTS) {
            return;
        }
        long nextLoadPositionUs = mediaChunks.isEmpty() ? downstreamPositionUs : getLoadedEndUs();
        if (!loadControl.update(this, downstreamPositionUs, nextLoadPositionUs, false)) {
            return;
        }
        ChunkOperationHolder operation = new ChunkOperationHolder();
        chunkSource.getChunkOperation(mediaChunks, downstreamPositionUs, operation);
        if (operation.endOfStream) {
            loadingFinished = true;
            return;
        }
        if (operation.chunk != null) {
            startLoading(operation.chunk);
        }
    }

    private void startLoading(final Chunk chunk) {
        loading = true;
        final int generation = loadGeneration;
        final long startTimeMs = chunk instanceof MediaChunk ? ((MediaChunk) chunk).startTimeUs / 1000 : -1;
        final long endTimeMs = chunk instanceof MediaChunk ? ((MediaChunk) chunk).endTimeUs / 1000 : -1;
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length, chunk.type, chunk.trigger,
                        chunk.format, startTimeMs, endTimeMs);
            }
        });
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final long loadStartMs = SystemClock.elapsedRealtime();
                try {
                    chunk.load();
                } catch (final IOException e) {
                    onLoadError(generation, e);
                    return;
                }
                synchronized (ChunkSampleSource.this) {
                    if (generation != loadGeneration) {
                        return;
                    }
                    loading = false;
                    loadError = null;
                    loadErrorCount = 0;
                    if (chunk instanceof MediaChunk) {
                        mediaChunks.add((MediaChunk) chunk);
                    }
                    chunkSource.onChunkLoadCompleted(chunk);
                }
                final long nowMs = SystemClock.elapsedRealtime();
                ChunkSampleSource.this.notify(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadCompleted(eventSourceId, chunk.bytesLoaded(), chunk.type, chunk.trigger,
                                chunk.format, startTimeMs, endTimeMs, nowMs, nowMs - loadStartMs);
                    }
                });
            }
        });
    }

    private void onLoadError(int generation, final IOException e) {
        synchronized (this) {
            if (generation != loadGeneration) {
                return;
            }
            loading = false;
            loadError = e;
            loadErrorCount++;
            nextLoadTimeMs = SystemClock.elapsedRealtime() + Math.min(loadErrorCount * 1000, 5000);
        }
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadError(eventSourceId, e);
            }
        });
    }

    private void notifyDownstreamFormatChanged(final Format format, final int trigger, final long positionUs) {
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onDownstreamFormatChanged(eventSourceId, format, trigger, positionUs / 1000);
            }
        });
    }

    private void notify(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }

    /**
     * What an enabled track has read: the index into mediaChunks of its next sample, and the format
     * it was last given.
     */
    private static final class TrackState {
        int nextChunk;
        Format format;
    }
}
