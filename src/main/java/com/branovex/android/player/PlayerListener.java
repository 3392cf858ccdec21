package com.branovex.android.player;

import android.support.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Callback interface used to react to player events.
 * 
 */
public interface PlayerListener {

    /**
     * Called whenever an error occurs which prevents further streaming
     * 
     * @param error
     *            {@link BranovexPlayerException} holding user readable error message and
     *            initial cause exception, which might be null.
     */
    void onError(@NonNull final BranovexPlayerException error);

    /**
     * Called whenever the players state changes.
     * 
     * @param state
     *            the current state
     */
    void onStateChanged(@NonNull final PlayerController.State state);

    /**
     * Called whenever the player seeks to a new position.
     * 
     * @param currentPositionMs
     *            current playback position
     */
    void onSeekTo(final long currentPositionMs);

    /**
     * Called whenever the video size changed
     */
    void onVideoSizeChanged(final int width, final int height, final float pixelWidthHeightRatio);

    /**
     * Called whenever seek range changes. Careful, this might be really often.
     */
    void onSeekRangeChanged(final long currentTimeMs, final long seekTimeMs);

    /**
     * Called regularily to notify listeners about the playback position.
     */
    void onPlaybackPositionChanged(final long currentPositionMs);

    /**
     * Called whenever the display changes
     *
     * @param displayInfo the current display info
     * @param canPlay     true, if the player is able to play
     */
    void onDisplayChanged(final DisplayInfo displayInfo, final boolean canPlay);
}
