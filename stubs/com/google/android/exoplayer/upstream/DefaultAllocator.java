// Stand-in for the ExoPlayer 1.x API: an allocator of blocks of one size (see Allocator: nothing is asked of it).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
