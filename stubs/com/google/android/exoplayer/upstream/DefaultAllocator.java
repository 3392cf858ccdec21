// Stand-in for the ExoPlayer 1.x API: an allocator of blocks of one size, keeping released blocks for reuse.
package com.google.android.exoplayer.upstream;

import java.util.ArrayDeque;

public final class DefaultAllocator implements Allocator {

    private final int individualAllocationSize;
    private final ArrayDeque<Allocation> available = new ArrayDeque<>();
    private int allocatedCount;

    public DefaultAllocator(int individualAllocationSize) {
        if (individualAllocationSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.individualAllocationSize = individualAllocationSize;
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        Allocation allocation = available.poll();
        return allocation != null ? allocation : new Allocation(new byte[individualAllocationSize], 0);
    }

    @Override
    public synchronized void release(Allocation allocation) {
        allocatedCount--;
        available.push(allocation);
        notifyAll();
    }

    @Override
    public synchronized void trim(int targetSize) {
        int targetCount = (targetSize + individualAllocationSize - 1) / individualAllocationSize;
        while (allocatedCount + available.size() > targetCount && !available.isEmpty()) {
            available.pop();
        }
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
