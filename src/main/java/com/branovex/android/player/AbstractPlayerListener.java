package com.branovex.android.player;

import android.support.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Extend AbstractPlayerListener if you just need a few of the methods defined in the original interface.
 */
public abstract class AbstractPlayerListener implements PlayerListener {
    /**
     * Every callback here is an empty no-op, so a subclass overrides only the events it handles
     * and can call super safely.
     */
    @Override
    public void onStateChanged(@NonNull PlayerController.State newState) {
        // nothing on purpose
    }

    @Override
    public void onSeekTo(long timeInMillis) {
        // nothing on purpose
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    }

    @Override
    public void onError(@NonNull BranovexPlayerException error) {
        // nothing on purpose
    }

    @Override
    public void onSeekRangeChanged(long startSeekRange, long endSeekRange) {
        // nothing on purpose
    }

    /**
     * The position is in milliseconds, and the default ignores it like every other callback here.
     */
    @Override
    public void onPlaybackPositionChanged(final long playbackPositionMs) {

    }

    @Override
    public void onDisplayChanged(final DisplayInfo displayInfo, final boolean canPlay) {

    }
}
