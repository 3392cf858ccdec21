// Stand-in for the ExoPlayer 1.x API: MIME type constants and their top-level kinds.
package com.google.android.exoplayer.util;

public final class MimeTypes {

    public static final String BASE_TYPE_VIDEO = "video";
    public static final String BASE_TYPE_AUDIO = "audio";

    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_UNKNOWN = "video/x-unknown";

    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_UNKNOWN = "audio/x-unknown";

    public static final String TEXT_VTT = "text/vtt";

    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";

    private MimeTypes() {
    }

    /** The part before the '/', or null. */
    private static String getTopLevelType(String mimeType) {
        // A null type, or one with no '/', gives null here, so isAudio and isVideo return false;
        // ExoPlayer 1.x throws instead.
        if (mimeType == null) {
            return null;
        }
        int index = mimeType.indexOf('/');
        return index == -1 ? null : mimeType.substring(0, index);
    }

    public static boolean isAudio(String mimeType) {
        return BASE_TYPE_AUDIO.equals(getTopLevelType(mimeType));
    }

    public static boolean isVideo(String mimeType) {
        return BASE_TYPE_VIDEO.equals(getTopLevelType(mimeType));
    }
}
