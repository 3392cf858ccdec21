// Stand-in for the ExoPlayer 1.x API: the format of one track of a sample source.
package com.google.android.exoplayer;

public final class MediaFormat {

    /** A value that is not known or does not apply. */
    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    /** In µs; {@link TrackRenderer#UNKNOWN_TIME_US} when unknown. */
    public final long durationUs;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private MediaFormat(String trackId, String mimeType, int bitrate, long durationUs,
            int width, int height, int channelCount, int sampleRate, String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
            long durationUs, int width, int height) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height,
                NO_VALUE, NO_VALUE, null);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
            long durationUs, int channelCount, int sampleRate, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE,
                channelCount, sampleRate, language);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate,
            long durationUs, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, language);
    }

    public static MediaFormat createFormatForMimeType(String trackId, String mimeType, int bitrate,
            long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, null);
    }

    public MediaFormat copyWithDurationUs(long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height,
                channelCount, sampleRate, language);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + width + "x" + height
                + ", " + channelCount + "ch " + sampleRate + "Hz, " + language + ", " + durationUs + "us)";
    }
}
