// Stand-in for the ExoPlayer 1.x API: chooses the tracks a DASH chunk source offers.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;

import java.io.IOException;

public interface DashTrackSelector {

    /**
     * Receives the tracks a selector chooses.
     */
    interface Output {

        /**
         * A track that switches between the given representations of the adaptation set.
         */
        void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                           int[] representationIndices);

        /**
         * A track of one representation.
         */
        void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex,
                        int representationIndex);
    }

    void selectTracks(MediaPresentationDescription manifest, int periodIndex, Output output) throws IOException;
}
