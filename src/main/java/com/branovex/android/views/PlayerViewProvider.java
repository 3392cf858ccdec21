package com.branovex.android.views;

import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerView;

/**
 * Allows getting the playerView from an activity
 */
public interface PlayerViewProvider {
    /**
     * Every selection dialog casts its activity to this type, so those activities must implement
     * it.
     */
    @NonNull
    PlayerView getPlayerView();
}
