// Stand-in for the ExoPlayer 1.x API: picks the decoder that a MediaCodec renderer uses.
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    /** Picks the device's first decoder of the type, through {@link MediaCodecUtil}. */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getDecoderInfo(mimeType, requiresSecureDecoder);
        }
    };

    /** The decoder for the type, or null when the device has none. */
    DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
            throws MediaCodecUtil.DecoderQueryException;
}
