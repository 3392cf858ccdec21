// Stand-in for the ExoPlayer 1.x API: lets loaders load up to a fixed time ahead of playback.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/**
 * A loader may load while its next load position is less than {@link #MAX_BUFFER_US} ahead of
 * playback. The loaders keep their data themselves, so there is no memory budget to keep.
 */
public final class DefaultLoadControl implements LoadControl {

    private static final long MAX_BUFFER_US = 30000000;

    public DefaultLoadControl(Allocator allocator) {
    }

    @Override
    public boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading) {
        return nextLoadPositionUs != -1 && nextLoadPositionUs - playbackPositionUs < MAX_BUFFER_US;
    }
}
