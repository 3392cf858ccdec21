// Stand-in for the ExoPlayer 1.x API: decides when the sample sources that load media may load.
package com.google.android.exoplayer;

public interface LoadControl {

    /** A loader takes part, with the given buffer size in bytes. */
    void register(Object loader, int bufferSizeContribution);

    void unregister(Object loader);

    /** Frees the memory that no loader uses any more. */
    void trimAllocator();

    /**
     * Tells the control where a loader stands; returns whether the loader may load now.
     *
     * @param nextLoadPositionUs -1 when the loader has nothing left to load.
     */
    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
