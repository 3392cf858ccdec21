// Stand-in for the ExoPlayer 1.x API: a decoder of the device, as MediaCodecUtil finds it.
package com.google.android.exoplayer;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class DecoderInfo {

    public final String name;
    /** The decoder's capabilities for the MIME type it was found for. */
    public final CodecCapabilities capabilities;

    DecoderInfo(String name, CodecCapabilities capabilities) {
        this.name = name;
        this.capabilities = capabilities;
    }
}
