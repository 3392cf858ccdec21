// Stand-in for the ExoPlayer 1.x API: estimates the bandwidth from the transfers it is told of.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {

    /** No estimate is available yet. */
    long NO_ESTIMATE = -1;

    /** The estimate in bits per second, or {@link #NO_ESTIMATE}. */
    long getBitrateEstimate();
}
