/*
 * Keeps a CompoundButton's checked state equal to whether the player is playing, updating it on
 * each player state change. It can also hide the button once buffering starts. The listener is
 * built in the constructor and attached to a player in init.
 */
package com.branovex.android.player.examples;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;

public class PlayPauseController {
    private PlayerController playerController;
    private CompoundButton playPauseToggle;
    /**
     * Created once so that the same instance can later be removed from a previous player.
     */
    private PlayerListener listener;
    private boolean hideOnPlay;

    /**
     * @param playPauseToggle toggle that is checked while the player is playing
     * @param hideOnPlay      If true, the play/pause button will be hidden as soon as the player
     *                        starts buffering.
     */
    public PlayPauseController(@NonNull CompoundButton playPauseToggle, boolean hideOnPlay) {
        this.playPauseToggle = playPauseToggle;
        this.hideOnPlay = hideOnPlay;

        listener = new AbstractPlayerListener() {
            @Override
            public void onStateChanged(@NonNull PlayerController.State newState) {
                // Reads isPlaying from the player rather than from newState. Callbacks only arrive
                // after init, so playerController is set by then.
                playPauseToggle.setChecked(playerController.isPlaying());
                if (PlayPauseController.this.hideOnPlay && newState == PlayerController.State.Buffering) {
                    // Nothing in this class makes the button visible again after it is hidden.
                    playPauseToggle.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Moves the listener from the previous player, if any, to the new one.
     */
    public void init(@NonNull PlayerController player) {
        if (playerController != null) {
            playerController.removePlayerListener(listener);
        }
        this.playerController = player;

        this.playerController.addPlayerListener(listener);
    }
}
