// Stand-in for the ExoPlayer 1.x API: chooses the variants an HLS chunk source plays.
package com.google.android.exoplayer.hls;

import java.io.IOException;

public interface HlsTrackSelector {

    /**
     * Receives the variant tracks a selector chooses.
     */
    interface Output {

        /**
         * A track that switches between the given variants.
         */
        void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants);

        /**
         * A track of one variant.
         */
        void fixedTrack(HlsMasterPlaylist playlist, Variant variant);
    }

    void selectTracks(HlsMasterPlaylist playlist, Output output) throws IOException;
}
