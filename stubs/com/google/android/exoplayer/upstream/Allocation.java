// Stand-in for the ExoPlayer 1.x API: a block of memory handed out by an Allocator.
package com.google.android.exoplayer.upstream;

public final class Allocation {

    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
