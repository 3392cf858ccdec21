// Stand-in for the ExoPlayer 1.x API: answers questions about the device's decoders from android.media.MediaCodecList.
package com.google.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

public final class MediaCodecUtil {

    /** The device's decoders could not be queried (an IOException: track selectors that read manifests pass it on). */
    public static class DecoderQueryException extends java.io.IOException {

        DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }

    /**
     * The first decoder of the device for the MIME type, or null when it has none.
     *
     * @param secure whether the decoder must decode protected content.
     */
    public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                        boolean isSecure = info.getName().endsWith(".secure")
                                || capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback);
                        if (secure && !isSecure) {
                            continue;
                        }
                        return new DecoderInfo(secure && !info.getName().endsWith(".secure")
                                ? info.getName() + ".secure" : info.getName(), capabilities);
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
    }

    /**
     * Whether the device has a decoder of the MIME type for the video size and frame rate
     * ({@code frameRate} &lt;= 0 when unknown).
     */
    public static boolean isSizeAndRateSupportedV21(String mimeType, boolean secure, int width, int height,
            double frameRate) throws DecoderQueryException {
        DecoderInfo info = getDecoderInfo(mimeType, secure);
        if (info == null) {
            return false;
        }
        MediaCodecInfo.VideoCapabilities video = info.capabilities.getVideoCapabilities();
        if (video == null) {
            return true;
        }
        // The decoder's width, height and frame-rate ranges.
        return video.getSupportedWidths().contains(width) && video.getSupportedHeights().contains(height)
                && (frameRate <= 0 || video.getSupportedFrameRates().getUpper() >= frameRate);
    }
}
