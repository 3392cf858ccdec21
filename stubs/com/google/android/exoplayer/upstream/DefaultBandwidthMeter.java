// Stand-in for the ExoPlayer 1.x API: a bandwidth meter that averages the rates of the transfers it is told of.
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

public class DefaultBandwidthMeter implements BandwidthMeter {

    /** The weight of a new sample in the moving average. */
    private static final float SAMPLE_WEIGHT = 0.3f;

    private int streamCount;
    private long startTimeMs;
    private long bytesTransferred;
    private long bitrateEstimate = NO_ESTIMATE;

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount == 0) {
            startTimeMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        bytesTransferred += bytes;
    }

    /** Measures the bytes moved since the last measure over the time that took. */
    @Override
    public synchronized void onTransferEnd() {
        if (streamCount <= 0) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long elapsedMs = nowMs - startTimeMs;
        if (elapsedMs > 0) {
            long bitrate = bytesTransferred * 8000 / elapsedMs;
            bitrateEstimate = bitrateEstimate == NO_ESTIMATE ? bitrate
                    : (long) (bitrateEstimate * (1 - SAMPLE_WEIGHT) + bitrate * SAMPLE_WEIGHT);
            bytesTransferred = 0;
            startTimeMs = nowMs;
        }
        streamCount--;
    }
}
