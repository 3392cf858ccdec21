// Stand-in for the ExoPlayer 1.x API: names the Smooth Streaming fragments to load.
package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers the tracks its selector picks and, for the enabled one, names the fragments in turn; an
 * adaptive track's evaluator picks the quality level. Tells its listener (if given) the range that
 * can be played.
 */
public class SmoothStreamingChunkSource implements ChunkSource, SmoothStreamingTrackSelector.Output {

    /**
     * Told the range of the presentation that can be played (seeked to).
     */
    public interface EventListener {

        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;
    private final SmoothStreamingTrackSelector trackSelector;
    private final DataSource dataSource;
    private final FormatEvaluator formatEvaluator;
    private final long liveEdgeLatencyUs;
    private final Handler eventHandler;
    private final EventListener eventListener;

    private final List<ExposedTrack> tracks = new ArrayList<>();
    private SmoothStreamingManifest manifest;
    private ExposedTrack enabledTrack;
    private FormatEvaluator.Evaluation evaluation;
    private IOException fatalError;
    private long[] lastAvailableRangeUs;
    private long lastRefreshMs;

    public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
                                      SmoothStreamingTrackSelector trackSelector, DataSource dataSource,
                                      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {
        this(manifestFetcher, trackSelector, dataSource, formatEvaluator, liveEdgeLatencyMs, null, null);
    }

    public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
                                      SmoothStreamingTrackSelector trackSelector, DataSource dataSource,
                                      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs, Handler eventHandler,
                                      EventListener eventListener) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.formatEvaluator = formatEvaluator;
        this.liveEdgeLatencyUs = liveEdgeLatencyMs * 1000;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
    }

    @Override
    public boolean prepare() {
        if (manifest == null) {
            manifest = manifestFetcher.getManifest();
            if (manifest == null) {
                return false;
            }
            try {
                trackSelector.selectTracks(manifest, this);
            } catch (IOException e) {
                fatalError = e;
            }
        }
        // Returns true even when track selection threw, unlike ExoPlayer, whose prepare returns
        // false once a fatal error is held; here that error comes out only through
        // maybeThrowError.
        return true;
    }

    @Override
    public void adaptiveTrack(SmoothStreamingManifest manifest, int element, int[] trackIndices) {
        Format[] formats = new Format[trackIndices.length];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = manifest.streamElements[element].tracks[trackIndices[i]].format;
        }
        Arrays.sort(formats, new Format.DecreasingBandwidthComparator());
        tracks.add(new ExposedTrack(element, formats));
    }

    @Override
    public void fixedTrack(SmoothStreamingManifest manifest, int element, int trackIndex) {
        tracks.add(new ExposedTrack(element, new Format[] {manifest.streamElements[element].tracks[trackIndex].format}));
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public MediaFormat getFormat(int track) {
        return tracks.get(track).mediaFormat;
    }

    @Override
    public void enable(int track) {
        enabledTrack = tracks.get(track);
        evaluation = new FormatEvaluator.Evaluation();
        if (formatEvaluator != null && enabledTrack.formats.length > 1) {
            formatEvaluator.enable();
        }
        if (manifest.isLive) {
            manifestFetcher.enable();
        }
        updateAvailableRange();
    }

    @Override
    public void continueBuffering(long playbackPositionUs) {
        if (!manifest.isLive || enabledTrack == null) {
            return;
        }
        SmoothStreamingManifest latest = manifestFetcher.getManifest();
        if (latest != null && latest != manifest) {
            manifest = latest;
            updateAvailableRange();
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - lastRefreshMs >= 5000) {
            lastRefreshMs = nowMs;
            manifestFetcher.requestRefresh();
        }
    }

    @Override
    public void getChunkOperation(List<? extends MediaChunk> queue, long playbackPositionUs, ChunkOperationHolder out) {
        if (enabledTrack == null || fatalError != null) {
            return;
        }
        Format format = enabledTrack.formats[0];
        if (enabledTrack.formats.length > 1 && formatEvaluator != null) {
            // Neither evaluation.queueSize nor out.queueSize is set in this stub, unlike
            // ExoPlayer, whose chunk source sets the evaluation's queue size before evaluating and
            // then copies it to out.queueSize.
            formatEvaluator.evaluate(queue, playbackPositionUs, enabledTrack.formats, evaluation);
            if (evaluation.format != null) {
                format = evaluation.format;
            }
        }
        SmoothStreamingManifest.StreamElement element = manifest.streamElements[enabledTrack.elementIndex];
        if (element.chunkCount == 0) {
            out.endOfStream = !manifest.isLive;
            return;
        }
        int chunkIndex = queue.isEmpty() ? element.getChunkIndex(playbackPositionUs)
                : element.getChunkIndex(queue.get(queue.size() - 1).endTimeUs);
        if (!queue.isEmpty() && element.getStartTimeUs(chunkIndex) < queue.get(queue.size() - 1).endTimeUs) {
            chunkIndex++;
        }
        if (chunkIndex >= element.chunkCount) {
            out.endOfStream = !manifest.isLive;
            return;
        }
        int trackIndex = 0;
        for (int i = 0; i < element.tracks.length; i++) {
            if (element.tracks[i].format.equals(format)) {
                trackIndex = i;
            }
        }
        long startTimeUs = element.getStartTimeUs(chunkIndex);
        long endTimeUs = startTimeUs + element.getChunkDurationUs(chunkIndex);
        DataSpec dataSpec = new DataSpec(Uri.parse(element.buildRequestUri(trackIndex, chunkIndex)));
        DrmInitData drmInitData = null;
        if (manifest.protectionElement != null) {
            DrmInitData.Mapped protection = new DrmInitData.Mapped();
            protection.put(manifest.protectionElement.uuid,
                    new DrmInitData.SchemeInitData("video/mp4", manifest.protectionElement.data));
            drmInitData = protection;
        }
        out.chunk = new ContainerMediaChunk(dataSource, dataSpec, evaluation.trigger, format, startTimeUs, endTimeUs,
                chunkIndex, drmInitData);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
    }

    @Override
    public void disable(List<? extends MediaChunk> queue) {
        if (formatEvaluator != null && enabledTrack != null && enabledTrack.formats.length > 1) {
            formatEvaluator.disable();
        }
        if (manifest.isLive && enabledTrack != null) {
            manifestFetcher.disable();
        }
        enabledTrack = null;
    }

    /**
     * All of a presentation that is not live; for a live one, its chunks up to the latency before the
     * last chunk's end.
     */
    private void updateAvailableRange() {
        long[] rangeUs;
        if (!manifest.isLive) {
            rangeUs = new long[] {0, manifest.durationUs};
        } else {
            SmoothStreamingManifest.StreamElement element = manifest.streamElements[enabledTrack.elementIndex];
            if (element.chunkCount == 0) {
                return;
            }
            int last = element.chunkCount - 1;
            long startUs = element.getStartTimeUs(0);
            long endUs = Math.max(startUs, element.getStartTimeUs(last) + element.getChunkDurationUs(last)
                    - liveEdgeLatencyUs);
            rangeUs = new long[] {startUs, endUs};
        }
        if (Arrays.equals(rangeUs, lastAvailableRangeUs)) {
            return;
        }
        lastAvailableRangeUs = rangeUs;
        final TimeRange range = manifest.isLive
                ? new TimeRange.DynamicTimeRange(rangeUs[0], rangeUs[1], SystemClock.elapsedRealtime(),
                        manifest.dvrWindowLengthUs > 0 ? manifest.dvrWindowLengthUs : -1)
                : new TimeRange.StaticTimeRange(rangeUs[0], rangeUs[1]);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAvailableRangeChanged(0, range);
                }
            });
        }
    }

    /**
     * A track offered to the renderers: tracks of one stream element, by decreasing bitrate.
     */
    private final class ExposedTrack {

        final int elementIndex;
        final Format[] formats;
        final MediaFormat mediaFormat;

        ExposedTrack(int elementIndex, Format[] formats) {
            this.elementIndex = elementIndex;
            this.formats = formats;
            Format first = formats[0];
            long durationUs = manifest.isLive ? TrackRenderer.UNKNOWN_TIME_US : manifest.durationUs;
            if (MimeTypes.isVideo(first.mimeType)) {
                int maxWidth = -1;
                int maxHeight = -1;
                for (Format format : formats) {
                    maxWidth = Math.max(maxWidth, format.width);
                    maxHeight = Math.max(maxHeight, format.height);
                }
                mediaFormat = MediaFormat.createVideoFormat(formats.length > 1 ? "adaptive" : first.id,
                        first.mimeType, first.bitrate, durationUs, maxWidth, maxHeight);
            } else if (MimeTypes.isAudio(first.mimeType)) {
                mediaFormat = MediaFormat.createAudioFormat(first.id, first.mimeType, first.bitrate,
                        durationUs, first.audioChannels, first.audioSamplingRate, first.language);
            } else {
                mediaFormat = MediaFormat.createTextFormat(first.id, first.mimeType, first.bitrate, durationUs,
                        first.language);
            }
        }
    }
}
