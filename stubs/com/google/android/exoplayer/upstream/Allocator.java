// Stand-in for the ExoPlayer 1.x API: hands out the memory that loaded media is kept in.
package com.google.android.exoplayer.upstream;

public interface Allocator {

    Allocation allocate();

    void release(Allocation allocation);

    /** Frees unused memory down to the target size in bytes. */
    void trim(int targetSize);

    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
