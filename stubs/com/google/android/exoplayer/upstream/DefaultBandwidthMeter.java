// Stand-in for the ExoPlayer 1.x API: a bandwidth meter that averages the rates of recent transfers.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

public class DefaultBandwidthMeter implements BandwidthMeter {

    /** Told of each measured transfer. */
    public interface EventListener {

        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** The weight of a new sample in the moving average. */
    private static final float SAMPLE_WEIGHT = 0.3f;

    private final Handler eventHandler;
    private final EventListener eventListener;

    private int streamCount;
    private long startTimeMs;
    private long bytesTransferred;
    private long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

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

    @Override
    public synchronized void onTransferEnd() {
        if (streamCount <= 0) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        final int elapsedMs = (int) (nowMs - startTimeMs);
        if (elapsedMs > 0) {
            long bitrate = bytesTransferred * 8000 / elapsedMs;
            bitrateEstimate = bitrateEstimate == NO_ESTIMATE ? bitrate
                    : (long) (bitrateEstimate * (1 - SAMPLE_WEIGHT) + bitrate * SAMPLE_WEIGHT);
            final long bytes = bytesTransferred;
            final long estimate = bitrateEstimate;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onBandwidthSample(elapsedMs, bytes, estimate);
                    }
                });
            }
        }
        streamCount--;
        if (streamCount > 0) {
            startTimeMs = nowMs;
        }
        bytesTransferred = 0;
    }
}
