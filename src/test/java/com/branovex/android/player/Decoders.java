/*
 * Adds one decoder per given MIME type to Robolectric's shadow MediaCodecList, so code under test
 * finds a decoder for those types. Video types also advertise AVC High profile up to level 5.1
 * with flexible YUV 420 output. Other types get no profile levels or colour formats.
 */
package com.branovex.android.player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Test code only: the host's part, the decoders of the emulated device (H.264 High up to level 5.1).
 */
public final class Decoders {

    private Decoders() {
    }

    public static void add(String... mimeTypes) {
        for (String mimeType : mimeTypes) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mimeType);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            // Every video/ type gets the AVC profile, whatever codec the type names.
            if (mimeType.startsWith("video")) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            // The name carries the MIME type, for example test.decoder.audio/mp4a-latm.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("test.decoder." + mimeType).setCapabilities(capabilities.build()).build());
        }
    }
}
