// Stand-in for the ExoPlayer 1.x API: offers the variants that suit the device's display and decoders.
package com.google.android.exoplayer.hls;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {

    private final Context context;

    private DefaultHlsTrackSelector(Context context) {
        this.context = context;
    }

    /**
     * Offers the variants that the default display and the decoders suit (HD included), but audio
     * only ones when there are video ones, as one adaptive track when there are several, then each
     * of them as a fixed track.
     */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(context);
    }

    @Override
    public void selectTracks(HlsMasterPlaylist playlist, Output output) throws IOException {
        int[] indices;
        try {
            indices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context, playlist.variants, null,
                    false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw new IOException(e);
        }
        // Variants without a resolution (audio only) are left out when others have one.
        boolean anyResolution = false;
        for (int index : indices) {
            anyResolution |= playlist.variants.get(index).format.width > 0;
        }
        List<Variant> selected = new ArrayList<>();
        for (int index : indices) {
            Variant variant = playlist.variants.get(index);
            if (!anyResolution || variant.format.width > 0) {
                selected.add(variant);
            }
        }
        Variant[] variants = selected.toArray(new Variant[selected.size()]);
        if (variants.length > 1) {
            output.adaptiveTrack(playlist, variants);
        }
        for (Variant variant : variants) {
            output.fixedTrack(playlist, variant);
        }
    }
}
