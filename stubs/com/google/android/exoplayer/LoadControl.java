// Stand-in for the ExoPlayer 1.x API: shares the loading budget between the sample sources that load media.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public interface LoadControl {

    /** A loader takes part in the shared budget with the given buffer size in bytes. */
    void register(Object loader, int bufferSizeContribution);

    void unregister(Object loader);

    void trimAllocator();

    Allocator getAllocator();

    /**
     * Tells the control where a loader stands; returns whether the loader may load now.
     *
     * @param nextLoadPositionUs -1 when the loader has nothing left to load.
     */
    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
