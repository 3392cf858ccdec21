// Stand-in for the ExoPlayer 1.x API: lets loaders load while the buffered media stays under the buffer limits.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

import java.util.HashMap;
import java.util.Map;

/**
 * A loader may load while its next load position is less than {@link #MAX_BUFFER_MS} ahead of
 * playback and the memory its sources hold stays under the sum of their buffer contributions.
 */
public final class DefaultLoadControl implements LoadControl {

    private static final long MAX_BUFFER_MS = 30000;

    private final Allocator allocator;
    private final Map<Object, Integer> loaders = new HashMap<>();
    private int targetBufferSize;

    public DefaultLoadControl(Allocator allocator) {
        this.allocator = allocator;
    }

    @Override
    public synchronized void register(Object loader, int bufferSizeContribution) {
        loaders.put(loader, bufferSizeContribution);
        targetBufferSize += bufferSizeContribution;
    }

    @Override
    public synchronized void unregister(Object loader) {
        Integer contribution = loaders.remove(loader);
        if (contribution != null) {
            targetBufferSize -= contribution;
        }
    }

    @Override
    public synchronized void trimAllocator() {
        allocator.trim(targetBufferSize);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public synchronized boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs,
            boolean loading) {
        return nextLoadPositionUs != -1
                && nextLoadPositionUs - playbackPositionUs < MAX_BUFFER_MS * 1000
                && allocator.getTotalBytesAllocated() < targetBufferSize;
    }
}
