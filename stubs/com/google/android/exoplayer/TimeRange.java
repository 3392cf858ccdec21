// Stand-in for the ExoPlayer 1.x API: the range of media times that can be played (seeked to).
package com.google.android.exoplayer;

import android.os.SystemClock;

public interface TimeRange {

    /**
     * Whether the range stays the same; a dynamic (live) range moves on with time.
     */
    boolean isStatic();

    /**
     * Puts the range's current start and end, in ms, into {@code out} (a new array when null) and
     * returns it.
     */
    default long[] getCurrentBoundsMs(long[] out) {
        out = getCurrentBoundsUs(out);
        out[0] /= 1000;
        out[1] /= 1000;
        return out;
    }

    /**
     * Puts the range's current start and end, in µs, into {@code out} (a new array when null) and
     * returns it.
     */
    long[] getCurrentBoundsUs(long[] out);

    /**
     * A range that does not change.
     */
    final class StaticTimeRange implements TimeRange {

        private final long startTimeUs;
        private final long endTimeUs;

        public StaticTimeRange(long startTimeUs, long endTimeUs) {
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
        }

        @Override
        public boolean isStatic() {
            return true;
        }

        @Override
        public long[] getCurrentBoundsUs(long[] out) {
            out = out == null || out.length < 2 ? new long[2] : out;
            out[0] = startTimeUs;
            out[1] = endTimeUs;
            return out;
        }
    }

    /**
     * A live range: [startTimeUs, endTimeUs] at {@code elapsedRealtimeMs}; its end moves on with
     * the clock and its start follows at most {@code bufferDepthUs} behind (-1 for no limit).
     */
    final class DynamicTimeRange implements TimeRange {

        private final long startTimeUs;
        private final long endTimeUs;
        private final long elapsedRealtimeMs;
        private final long bufferDepthUs;

        public DynamicTimeRange(long startTimeUs, long endTimeUs, long elapsedRealtimeMs, long bufferDepthUs) {
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.bufferDepthUs = bufferDepthUs;
        }

        @Override
        public boolean isStatic() {
            return false;
        }

        @Override
        public long[] getCurrentBoundsUs(long[] out) {
            out = out == null || out.length < 2 ? new long[2] : out;
            long endUs = endTimeUs + (SystemClock.elapsedRealtime() - elapsedRealtimeMs) * 1000;
            out[0] = bufferDepthUs == -1 ? startTimeUs : Math.max(startTimeUs, endUs - bufferDepthUs);
            out[1] = endUs;
            return out;
        }
    }
}
