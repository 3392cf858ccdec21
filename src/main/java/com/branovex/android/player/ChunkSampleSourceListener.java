/*
 * Relays ExoPlayer sample source callbacks for both chunked and HLS sources into the player. Load
 * lifecycle events (started, completed, canceled, upstream discarded) pass through unchanged to
 * the controller's listener set. Format changes are routed by source id to the controller's video
 * or audio handler. Load failures are wrapped into player exceptions before being reported. The
 * class keeps no state of its own beyond the controller it was built with.
 */
package com.branovex.android.player;

import android.support.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;

/**
 * Forwards chunk and HLS sample source events to the player controller and its listeners
 */
class ChunkSampleSourceListener implements ChunkSampleSource.EventListener, HlsSampleSource.EventListener {
    private static final String TAG = ChunkSampleSourceListener.class.getSimpleName();

    /**
     * Every callback reads the listener set from this controller at call time, so it always uses
     * whatever listener set the controller currently holds.
     */
    @NonNull private final PlayerController playerController;

    ChunkSampleSourceListener(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, final long mediaStartTimeMs, final long mediaEndTimeMs) {
        playerController.getPlayerListeners().fireDownloadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, final long mediaStartTimeMs, final long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        playerController.getPlayerListeners().fireDownloadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        playerController.getPlayerListeners().fireDownloadCanceled(sourceId, bytesLoaded);
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
        playerController.getPlayerListeners().fireUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
    }

    /**
     * Callbacks from sources other than the two handled ids fall through the switch and are
     * dropped silently.
     */
    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, final long positionMs) {
        // source id 0 is the video track, 1 the audio track
        switch (sourceId) {
            case 0:
                // Forwards the trigger and playback position unchanged so the controller can
                // handle the new video format.
                playerController.videoFormatChange(format, trigger, positionMs);
                break;
            case 1:
                playerController.audioFormatChange(format, trigger, positionMs);
                break;
        }
    }

    /**
     * A failed chunk load is not rethrown here; it is only reported to listeners.
     */
    @Override
    public void onLoadError(int sourceId, IOException e) {
        // The IOException is kept as the cause inside a DownloadException that also records which
        // track failed.
        DownloadException downloadException = new DownloadException(sourceId, e);
        // Marked as a warning of the download error type, with the track id in the message, e.g.
        // "...for track 1" for audio.
        BranovexPlayerException branovexPlayerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_DOWNLOAD_ERROR, "An error occurred while downloading data for track " + sourceId, downloadException);
        playerController.getPlayerListeners().fireError(branovexPlayerException);
    }

}
