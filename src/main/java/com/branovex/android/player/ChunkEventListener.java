package com.branovex.android.player;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;

/**
 * Receives the seekable range that the chunk sources report and passes it on to the player
 * listeners in milliseconds. A live (dynamic) range moves with time, so it is read again every
 * second until {@link #close()}.
 */
public class ChunkEventListener implements DashChunkSource.EventListener, HlsChunkSource.EventListener,
        SmoothStreamingChunkSource.EventListener {

    private static final long DYNAMIC_RANGE_POLL_MS = 1000;

    @NonNull
    private final PlayerListeners playerListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long[] bounds = new long[]{-1, -1};
    private TimeRange timeRange;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    ChunkEventListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    @Override
    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
        synchronized (bounds) {
            timeRange = availableRange;
        }
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    /**
     * @return the current seekable range as {start, end} in milliseconds; start below 0 or end of 0
     * and below when it is not known yet
     */
    public long[] getBounds() {
        synchronized (bounds) {
            return new long[]{bounds[0], bounds[1]};
        }
    }

    /**
     * Stops reading a live range.
     */
    public void close() {
        handler.removeCallbacks(updater);
        synchronized (bounds) {
            timeRange = null;
        }
    }

    private void update() {
        long start;
        long end;
        boolean dynamic;
        synchronized (bounds) {
            if (timeRange == null) {
                return;
            }
            long[] current = timeRange.getCurrentBoundsMs(null);
            dynamic = !timeRange.isStatic();
            if (current[0] == bounds[0] && current[1] == bounds[1]) {
                start = -1;
                end = -1;
            } else {
                bounds[0] = start = current[0];
                bounds[1] = end = current[1];
            }
        }
        if (end > 0) {
            playerListeners.fireSeekRangeChanged(start, end);
        }
        if (dynamic) {
            handler.postDelayed(updater, DYNAMIC_RANGE_POLL_MS);
        }
    }
}
