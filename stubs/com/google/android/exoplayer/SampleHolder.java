// Stand-in for the ExoPlayer 1.x API: receives one sample from a sample source.
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

    /** A larger heap buffer replaces the data buffer when a sample does not fit. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public ByteBuffer data;
    public int size;
    public long timeUs;

    public SampleHolder(int bufferReplacementMode) {
    }

    /** Makes room for at least {@code capacity} bytes, keeping the data written so far. */
    public boolean ensureSpaceForWrite(int capacity) {
        if (data == null || data.capacity() - data.position() < capacity) {
            ByteBuffer larger = ByteBuffer.allocate((data == null ? 0 : data.position()) + capacity);
            if (data != null) {
                data.flip();
                larger.put(data);
            }
            data = larger;
        }
        return true;
    }

    public void clearData() {
        if (data != null) {
            data.clear();
        }
        size = 0;
    }
}
