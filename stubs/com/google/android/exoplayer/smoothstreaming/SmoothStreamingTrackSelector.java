// Stand-in for the ExoPlayer 1.x API: chooses the tracks a Smooth Streaming chunk source offers.
package com.google.android.exoplayer.smoothstreaming;

import java.io.IOException;

public interface SmoothStreamingTrackSelector {

    /**
     * Receives the tracks a selector chooses.
     */
    interface Output {

        /**
         * A track that switches between the given tracks of the stream element.
         */
        void adaptiveTrack(SmoothStreamingManifest manifest, int element, int[] trackIndices);

        /**
         * One track of the stream element.
         */
        void fixedTrack(SmoothStreamingManifest manifest, int element, int trackIndex);
    }

    void selectTracks(SmoothStreamingManifest manifest, Output output) throws IOException;
}
