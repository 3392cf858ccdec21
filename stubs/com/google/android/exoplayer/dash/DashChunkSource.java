// Stand-in for the ExoPlayer 1.x API: names the segments of a DASH representation to load.
package com.google.android.exoplayer.dash;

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
import com.google.android.exoplayer.chunk.InitializationChunk;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers the tracks its selector picks from the first period of the manifest and, for the
 * enabled one, names the initialization and media segments in turn; an adaptive track's
 * evaluator picks the representation. Tells its listener the range that can be played.
 */
public class DashChunkSource implements ChunkSource, DashTrackSelector.Output {

    /**
     * Told the range of the presentation that can be played (seeked to).
     */
    public interface EventListener {

        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    /**
     * Only the first period of the manifest is ever used in this stub. ExoPlayer's DashChunkSource
     * handles every period of a multi-period manifest.
     */
    private static final int PERIOD_INDEX = 0;

    private final ManifestFetcher<MediaPresentationDescription> manifestFetcher;
    private final DashTrackSelector trackSelector;
    private final DataSource dataSource;
    private final FormatEvaluator formatEvaluator;
    private final long liveEdgeLatencyUs;
    private final long elapsedRealtimeOffsetMs;
    private final boolean startAtLiveEdge;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    private final List<ExposedTrack> tracks = new ArrayList<>();
    /** Per initialized representation (format id): the DRM init data of its initialization segment, or null. */
    private final Map<String, DrmInitData> initializedFormats = new HashMap<>();
    private MediaPresentationDescription manifest;
    private ExposedTrack enabledTrack;
    private FormatEvaluator.Evaluation evaluation;
    /** The media chunk after an initialization chunk keeps the format evaluated for both. */
    private boolean lastChunkWasInitialization;
    private IOException fatalError;
    private long[] lastAvailableRangeUs;
    private long lastRangeUpdateMs;

    public DashChunkSource(ManifestFetcher<MediaPresentationDescription> manifestFetcher, DashTrackSelector trackSelector,
                           DataSource dataSource, FormatEvaluator formatEvaluator, long liveEdgeLatencyMs,
                           long elapsedRealtimeOffsetMs, boolean startAtLiveEdge, Handler eventHandler,
                           EventListener eventListener, int eventSourceId) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.formatEvaluator = formatEvaluator;
        this.liveEdgeLatencyUs = liveEdgeLatencyMs * 1000;
        this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
        this.startAtLiveEdge = startAtLiveEdge;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    /**
     * Only fatalError is rethrown in this stub. ExoPlayer's DashChunkSource also rethrows the
     * manifest fetcher's error.
     */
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
                trackSelector.selectTracks(manifest, PERIOD_INDEX, this);
            } catch (IOException e) {
                fatalError = e;
            }
        }
        return true;
    }

    @Override
    public void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                              int[] representationIndices) {
        AdaptationSet adaptationSet = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);
        Format[] formats = new Format[representationIndices.length];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = adaptationSet.representations.get(representationIndices[i]).format;
        }
        Arrays.sort(formats, new Format.DecreasingBandwidthComparator());
        tracks.add(new ExposedTrack(adaptationSetIndex, formats, adaptationSet));
    }

    @Override
    public void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                           int representationIndex) {
        AdaptationSet adaptationSet = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);
        Format format = adaptationSet.representations.get(representationIndex).format;
        tracks.add(new ExposedTrack(adaptationSetIndex, new Format[] {format}, adaptationSet));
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
        if (formatEvaluator != null && enabledTrack.isAdaptive()) {
            formatEvaluator.enable();
        }
        if (manifest.dynamic) {
            manifestFetcher.enable();
        }
        updateAvailableRange(true);
    }

    @Override
    public void continueBuffering(long playbackPositionUs) {
        if (!manifest.dynamic || enabledTrack == null) {
            return;
        }
        MediaPresentationDescription latest = manifestFetcher.getManifest();
        if (latest != null && latest != manifest) {
            manifest = latest;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (manifest.minUpdatePeriod > 0 && nowMs - manifestFetcher.getManifestLoadCompleteTimestamp()
                >= manifest.minUpdatePeriod) {
            manifestFetcher.requestRefresh();
        }
        if (nowMs - lastRangeUpdateMs >= 1000) {
            updateAvailableRange(false);
        }
    }

    @Override
    public void getChunkOperation(List<? extends MediaChunk> queue, long playbackPositionUs, ChunkOperationHolder out) {
        if (enabledTrack == null || fatalError != null) {
            return;
        }
        Format format = enabledTrack.formats[0];
        if (enabledTrack.isAdaptive() && formatEvaluator != null) {
            if (evaluation.format == null || !lastChunkWasInitialization) {
                formatEvaluator.evaluate(queue, playbackPositionUs, enabledTrack.formats, evaluation);
            }
            if (evaluation.format != null) {
                format = evaluation.format;
            }
        }
        Representation representation = findRepresentation(format);
        if (representation == null) {
            out.endOfStream = true;
            return;
        }
        // In this stub, only the initialization segment is requested, never a separate index
        // (sidx) segment. ExoPlayer's source also loads a representation's index when the manifest
        // does not list its segments.
        RangedUri initialization = representation.getInitializationUri();
        if (initialization != null && !initializedFormats.containsKey(format.id)) {
            out.chunk = new InitializationChunk(dataSource, toDataSpec(initialization), evaluation.trigger, format);
            lastChunkWasInitialization = true;
            return;
        }
        lastChunkWasInitialization = false;
        long periodDurationUs = getPeriodDurationUs();
        int lastSegmentNum = representation.getLastSegmentNum(periodDurationUs);
        int segmentNum;
        if (!queue.isEmpty()) {
            segmentNum = queue.get(queue.size() - 1).chunkIndex + 1;
        } else if (manifest.dynamic) {
            // A live start (position 0) goes to the live edge; other positions stay in the range.
            long[] rangeUs = getAvailableRangeUs();
            long startUs = startAtLiveEdge && playbackPositionUs == 0 ? rangeUs[1]
                    : Math.min(Math.max(playbackPositionUs, rangeUs[0]), rangeUs[1]);
            segmentNum = representation.getSegmentNum(startUs, periodDurationUs);
        } else {
            segmentNum = representation.getSegmentNum(playbackPositionUs, periodDurationUs);
        }
        if (manifest.dynamic) {
            int liveEdgeSegmentNum = representation.getSegmentNum(getAvailableRangeUs()[1], periodDurationUs);
            lastSegmentNum = lastSegmentNum == -1 ? liveEdgeSegmentNum : Math.min(lastSegmentNum, liveEdgeSegmentNum);
            if (segmentNum > lastSegmentNum) {
                // The next segment is not available yet.
                return;
            }
        } else if (segmentNum > lastSegmentNum || segmentNum < representation.getFirstSegmentNum()) {
            out.endOfStream = true;
            return;
        }
        long startTimeUs = representation.getSegmentTimeUs(segmentNum);
        long segmentDurationUs = representation.getSegmentDurationUs(segmentNum, periodDurationUs);
        long endTimeUs = segmentDurationUs < 0 ? TrackRenderer.UNKNOWN_TIME_US : startTimeUs + segmentDurationUs;
        DataSpec dataSpec = toDataSpec(representation.getSegmentUri(segmentNum));
        DrmInitData drmInitData = enabledTrack.drmInitData != null ? enabledTrack.drmInitData
                : initializedFormats.get(format.id);
        out.chunk = initialization != null || "video/mp4".equals(format.mimeType) || "audio/mp4".equals(format.mimeType)
                || "application/mp4".equals(format.mimeType)
                ? new ContainerMediaChunk(dataSource, dataSpec, evaluation.trigger, format, startTimeUs, endTimeUs,
                        segmentNum, drmInitData)
                : new MediaChunk(dataSource, dataSpec, evaluation.trigger, format, startTimeUs, endTimeUs, segmentNum);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        if (chunk instanceof InitializationChunk) {
            initializedFormats.put(chunk.format.id, ((InitializationChunk) chunk).getDrmInitData());
        }
    }

    @Override
    public void disable(List<? extends MediaChunk> queue) {
        if (formatEvaluator != null && enabledTrack != null && enabledTrack.isAdaptive()) {
            formatEvaluator.disable();
        }
        if (manifest.dynamic && enabledTrack != null) {
            manifestFetcher.disable();
        }
        enabledTrack = null;
        initializedFormats.clear();
    }

    private Representation findRepresentation(Format format) {
        List<AdaptationSet> adaptationSets = manifest.getPeriod(PERIOD_INDEX).adaptationSets;
        if (enabledTrack.adaptationSetIndex >= adaptationSets.size()) {
            return null;
        }
        for (Representation representation : adaptationSets.get(enabledTrack.adaptationSetIndex).representations) {
            if (representation.format.id.equals(format.id)) {
                return representation;
            }
        }
        return null;
    }

    private long getPeriodDurationUs() {
        long durationMs = manifest.getPeriodDuration(PERIOD_INDEX);
        return durationMs == -1 ? -1 : durationMs * 1000;
    }

    /**
     * [start, end] in µs of the period: all of a static one; for a dynamic one, what is available
     * now (up to the live edge less the latency), within the time shift buffer.
     */
    private long[] getAvailableRangeUs() {
        if (!manifest.dynamic) {
            return new long[] {0, getPeriodDurationUs()};
        }
        long nowMs = elapsedRealtimeOffsetMs != 0 ? SystemClock.elapsedRealtime() + elapsedRealtimeOffsetMs
                : System.currentTimeMillis();
        Period period = manifest.getPeriod(PERIOD_INDEX);
        long liveEdgeUs = (nowMs - manifest.availabilityStartTime - period.startMs) * 1000 - liveEdgeLatencyUs;
        long startUs = 0;
        Representation representation = enabledTrack == null ? null : findRepresentation(enabledTrack.formats[0]);
        if (representation != null) {
            int lastSegmentNum = representation.getLastSegmentNum(-1);
            startUs = representation.getSegmentTimeUs(representation.getFirstSegmentNum());
            if (lastSegmentNum != -1) {
                liveEdgeUs = Math.min(liveEdgeUs, representation.getSegmentTimeUs(lastSegmentNum)
                        + representation.getSegmentDurationUs(lastSegmentNum, -1));
            }
        }
        if (manifest.timeShiftBufferDepth != -1) {
            startUs = Math.max(startUs, liveEdgeUs - manifest.timeShiftBufferDepth * 1000);
        }
        return new long[] {startUs, Math.max(startUs, liveEdgeUs)};
    }

    private void updateAvailableRange(boolean force) {
        lastRangeUpdateMs = SystemClock.elapsedRealtime();
        long[] rangeUs = getAvailableRangeUs();
        if (!force && Arrays.equals(rangeUs, lastAvailableRangeUs)) {
            return;
        }
        lastAvailableRangeUs = rangeUs;
        final TimeRange range = manifest.dynamic
                ? new TimeRange.DynamicTimeRange(rangeUs[0], rangeUs[1], lastRangeUpdateMs,
                        manifest.timeShiftBufferDepth == -1 ? -1 : manifest.timeShiftBufferDepth * 1000)
                : new TimeRange.StaticTimeRange(rangeUs[0], rangeUs[1]);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAvailableRangeChanged(eventSourceId, range);
                }
            });
        }
    }

    private static DataSpec toDataSpec(RangedUri uri) {
        // The cache key is always null in this stub. ExoPlayer builds these DataSpecs with the
        // representation's cache key.
        return new DataSpec(uri.getUri(), uri.start, uri.length, null);
    }

    /**
     * The MIME type of the samples that a representation's container and codecs hold.
     */
    private static String getSampleMimeType(String containerMimeType, String codecs) {
        String codec = codecs == null ? "" : codecs.trim();
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return "video/avc";
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return "video/hevc";
        } else if (codec.startsWith("mp4a")) {
            return "audio/mp4a-latm";
        } else if (codec.startsWith("ac-3")) {
            return "audio/ac3";
        } else if (codec.startsWith("ec-3")) {
            return "audio/eac3";
        } else if (codec.startsWith("stpp")) {
            return "application/ttml+xml";
        } else if (codec.startsWith("wvtt")) {
            return "text/vtt";
        }
        return containerMimeType;
    }

    /**
     * A track offered to the renderers: representations of one adaptation set, by decreasing
     * bitrate.
     */
    private final class ExposedTrack {

        final int adaptationSetIndex;
        final Format[] formats;
        final MediaFormat mediaFormat;
        /** The adaptation set's protections that carry data, per scheme; null for none. */
        final DrmInitData drmInitData;

        ExposedTrack(int adaptationSetIndex, Format[] formats, AdaptationSet adaptationSet) {
            this.adaptationSetIndex = adaptationSetIndex;
            this.formats = formats;
            DrmInitData.Mapped protections = null;
            for (ContentProtection contentProtection : adaptationSet.contentProtections) {
                if (contentProtection.uuid != null && contentProtection.data != null) {
                    if (protections == null) {
                        protections = new DrmInitData.Mapped();
                    }
                    protections.put(contentProtection.uuid, contentProtection.data);
                }
            }
            drmInitData = protections;
            int type = adaptationSet.type;
            Format first = formats[0];
            String mimeType = getSampleMimeType(first.mimeType, first.codecs);
            long durationUs = manifest.dynamic ? TrackRenderer.UNKNOWN_TIME_US : getPeriodDurationUs();
            if (type == AdaptationSet.TYPE_VIDEO) {
                int maxWidth = -1;
                int maxHeight = -1;
                for (Format format : formats) {
                    maxWidth = Math.max(maxWidth, format.width);
                    maxHeight = Math.max(maxHeight, format.height);
                }
                mediaFormat = MediaFormat.createVideoFormat(isAdaptive() ? "adaptive" : first.id, mimeType,
                        first.bitrate, durationUs, maxWidth, maxHeight);
            } else if (type == AdaptationSet.TYPE_AUDIO) {
                mediaFormat = MediaFormat.createAudioFormat(first.id, mimeType, first.bitrate,
                        durationUs, first.audioChannels, first.audioSamplingRate, first.language);
            } else if (type == AdaptationSet.TYPE_TEXT) {
                mediaFormat = MediaFormat.createTextFormat(first.id, mimeType, first.bitrate, durationUs,
                        first.language);
            } else {
                mediaFormat = MediaFormat.createFormatForMimeType(first.id, mimeType, first.bitrate, durationUs);
            }
        }

        boolean isAdaptive() {
            return formats.length > 1;
        }
    }
}
