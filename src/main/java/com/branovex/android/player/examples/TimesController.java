/*
 * Keeps two optional text views, one for the current playback position and one for the total
 * duration, in step with a player controller. Calling init attaches one listener to the
 * controller. On each position change the listener reads position and duration from the
 * controller, turns them into seconds, formats them, and hides the total-time view while the
 * duration is zero. A later init call moves the listener from the old controller to the new one.
 */
package com.branovex.android.player.examples;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.utils.StringUtils;

public class TimesController {

    private final TextView totalTime;
    private final TextView currentTime;
    private PlayerController playerController;

    /**
     * Reads the controller field, so it only runs after init has set that field and registered
     * this listener.
     */
    private PlayerListener updateListener = new AbstractPlayerListener() {
        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            long currentTimeSeconds = playerController.getPosition() / 1000 / 1000;
            long durationSeconds = playerController.getDuration() / 1000 / 1000;

            // Hours appear only once the duration passes one hour. For example, 3601 seconds shows
            // hours and exactly 3600 does not.
            boolean showHours = durationSeconds > 0 && durationSeconds > 60 * 60;

            if (TimesController.this.currentTime != null) {
                TimesController.this.currentTime.setText(StringUtils.stringForTime((int) currentTimeSeconds, showHours));
            }

            if (TimesController.this.totalTime != null) {
                if (durationSeconds != 0) {
                    TimesController.this.totalTime.setText(StringUtils.stringForTime((int) durationSeconds));
                    totalTime.setVisibility(View.VISIBLE);
                } else {
                    totalTime.setVisibility(View.GONE);
                }
            }
        }
    };

    public TimesController(@Nullable TextView currentTime, @Nullable TextView totalTime) {
        this.totalTime = totalTime;
        this.currentTime = currentTime;
    }

    public void init(PlayerController playerController) {
        // Unhooks the listener from any earlier controller so that only one controller updates
        // these views.
        if (this.playerController != null) {
            this.playerController.removePlayerListener(updateListener);
        }
        this.playerController = playerController;
        this.playerController.addPlayerListener(updateListener);
    }

}
