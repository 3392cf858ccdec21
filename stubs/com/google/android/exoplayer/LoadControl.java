// Stand-in for the ExoPlayer 1.x API: decides when the sample sources that load media may load.
package com.google.android.exoplayer;

public interface LoadControl {

    /**
     * Tells the control where a loader stands; returns whether the loader may load now.
     *
     * @param nextLoadPositionUs -1 when the loader has nothing left to load.
     */
    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
