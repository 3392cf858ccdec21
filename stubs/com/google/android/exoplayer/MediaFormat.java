// Stand-in for the ExoPlayer 1.x API: the format of one track of a sample source.
package com.google.android.exoplayer;

import java.util.Collections;
import java.util.List;

public final class MediaFormat {

    /** A value that is not known or does not apply. */
    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    /** In µs; {@link TrackRenderer#UNKNOWN_TIME_US} when unknown. */
    public final long durationUs;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final List<byte[]> initializationData;

    private MediaFormat(String trackId, String mimeType, int bitrate, int maxInputSize, long durationUs,
            int width, int height, int channelCount, int sampleRate,
            String language, List<byte[]> initializationData) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.initializationData = initializationData == null
                ? Collections.<byte[]>emptyList() : initializationData;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
            int maxInputSize, long durationUs, int width, int height, List<byte[]> initializationData) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                NO_VALUE, NO_VALUE, null, initializationData);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
            int maxInputSize, long durationUs, int channelCount, int sampleRate,
            List<byte[]> initializationData, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, NO_VALUE, NO_VALUE,
                channelCount, sampleRate, language, initializationData);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate,
            long durationUs, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, durationUs, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, language, null);
    }

    public static MediaFormat createFormatForMimeType(String trackId, String mimeType, int bitrate,
            long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, durationUs, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, null, null);
    }

    public MediaFormat copyWithDurationUs(long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                channelCount, sampleRate, language, initializationData);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + width + "x" + height
                + ", " + channelCount + "ch " + sampleRate + "Hz, " + language + ", " + durationUs + "us)";
    }
}
