// Stand-in for the ExoPlayer 1.x API: a parsed Smooth Streaming manifest.
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

import java.util.List;
import java.util.UUID;

/**
 * A Smooth Streaming presentation: its duration, its protection and its stream elements (video,
 * audio, text), each with its tracks (quality levels) and chunks. Times are in µs.
 */
public class SmoothStreamingManifest {

    /** The presentation's duration in µs, or -1 when unknown (live). */
    public final long durationUs;
    public final boolean isLive;
    /** The window that a live presentation can be seeked in, in µs, or 0. */
    public final long dvrWindowLengthUs;
    /** The protection, or null when the content is clear. */
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;

    public SmoothStreamingManifest(long durationUs, boolean isLive, long dvrWindowLengthUs,
                                   ProtectionElement protectionElement, StreamElement[] streamElements) {
        this.durationUs = durationUs;
        this.isLive = isLive;
        this.dvrWindowLengthUs = dvrWindowLengthUs;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
    }

    /**
     * The DRM system and its init data (a PSSH box that holds the ProtectionHeader).
     */
    public static final class ProtectionElement {

        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    /**
     * One quality level of a stream element.
     */
    public static final class TrackElement implements FormatWrapper {

        public final Format format;

        public TrackElement(Format format) {
            this.format = format;
        }

        @Override
        public Format getFormat() {
            return format;
        }
    }

    /**
     * One StreamIndex: a kind of content, its tracks and its chunks.
     */
    public static final class StreamElement {

        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_AUDIO = 0;
        public static final int TYPE_VIDEO = 1;
        public static final int TYPE_TEXT = 2;

        public final int type;
        public final String name;
        public final String language;
        public final TrackElement[] tracks;
        public final int chunkCount;
        private final String baseUri;
        private final String urlTemplate;
        private final long timescale;
        /** Chunk start times and the last chunk's duration, in timescale units. */
        private final long[] chunkStartTimes;
        private final long lastChunkDuration;

        public StreamElement(String baseUri, String urlTemplate, int type, String name, String language,
                             long timescale, TrackElement[] tracks, List<Long> chunkStartTimes,
                             long lastChunkDuration) {
            this.baseUri = baseUri;
            this.urlTemplate = urlTemplate;
            this.type = type;
            this.name = name;
            this.language = language;
            this.timescale = timescale;
            this.tracks = tracks;
            this.chunkCount = chunkStartTimes.size();
            this.chunkStartTimes = new long[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                this.chunkStartTimes[i] = chunkStartTimes.get(i);
            }
            this.lastChunkDuration = lastChunkDuration;
        }

        /**
         * The index of the chunk that holds the time, clamped to the chunks there are.
         */
        public int getChunkIndex(long timeUs) {
            int index = 0;
            while (index < chunkCount - 1 && getStartTimeUs(index + 1) <= timeUs) {
                index++;
            }
            return index;
        }

        public long getStartTimeUs(int chunkIndex) {
            return chunkStartTimes[chunkIndex] * 1000000L / timescale;
        }

        public long getChunkDurationUs(int chunkIndex) {
            long duration = chunkIndex == chunkCount - 1 ? lastChunkDuration
                    : chunkStartTimes[chunkIndex + 1] - chunkStartTimes[chunkIndex];
            return duration * 1000000L / timescale;
        }

        /**
         * The chunk's URL: the Url attribute with {bitrate} and {start time} filled in.
         */
        public String buildRequestUri(int track, int chunkIndex) {
            String bitrate = Integer.toString(tracks[track].format.bitrate);
            String startTime = Long.toString(chunkStartTimes[chunkIndex]);
            String url = urlTemplate.replace("{bitrate}", bitrate).replace("{Bitrate}", bitrate)
                    .replace("{start time}", startTime).replace("{start_time}", startTime);
            return SmoothStreamingManifestParser.resolve(baseUri, url);
        }
    }
}
