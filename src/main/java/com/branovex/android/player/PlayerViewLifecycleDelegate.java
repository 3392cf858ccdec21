package com.branovex.android.player;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

/**
 * This is a helper class to forward {@link android.app.Activity} lifecycle calls to
 * a player instance.
 */
public class PlayerViewLifecycleDelegate {
    private static final String TAG = "PlayerLifecycle";
    @NonNull
    private final IPlayerView playerView;
    @Nullable
    private Bundle savedState;
    /**
     * Guards releasePlayer against running twice; start and resume clear it.
     */
    private boolean released;

    public PlayerViewLifecycleDelegate(@NonNull IPlayerView playerView) {
        // The annotation is not enforced at runtime, so null is rejected here.
        if(playerView == null) {
            throw new NullPointerException("NULL player view not permitted!");
        }
        this.playerView = playerView;
    }

    /**
     * Call this method from
     * {@link android.app.Activity#onStart()}.
     */
    public void start(@NonNull Activity activity) {
        Log.i(TAG, "Start");
        released = false;
        // Keeps the screen on; nothing in this class clears the flag.
        acquireScreensaverLock(activity);
    }

    /**
     * Call this method from
     * {@link android.app.Activity#onResume()}.
     */
    public void resume() {
        Log.i(TAG, "Resume");
        released = false;
        if (savedState != null) {
            PlayerController playerController = playerView.getPlayerController();
            // While backgrounded, the saved state is kept for a later resume. Once open is tried,
            // the state is cleared even if it throws, so a failed restore is not retried.
            if(!playerController.isBackgrounded()) {
                try {
                    playerController.open(savedState);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to resume playback: " + e.getMessage(), e);
                } finally {
                    savedState = null;
                }
            }
        }
    }

    /**
     * Call this method from
     * {@link android.app.Activity#onPause()}.
     */
    public void releasePlayer(boolean backgroundPlayback) {
        if (released) {
            return;
        }
        Log.i(TAG, "Release [background playback: " + backgroundPlayback + "]");
        released = true;
        // State is saved before the controller may be released below. With background playback
        // the controller stays alive.
        savePlayerState();

        if(!backgroundPlayback) {
            playerView.getPlayerController().release();
        }
    }

    /**
     * Saves the player state. A call to {@link #resume()}
     * will reopen the content at the position as it was before.
     */
    @NonNull
    private PlayerController savePlayerState() {
        Log.i(TAG, "Saving player state");
        savedState = new Bundle();
        PlayerController playerController = playerView.getPlayerController();
        // When nothing is saved, savedState becomes null so that resume does not reopen.
        if (!playerController.saveState(savedState)) {
            savedState = null;
        }
        return playerController;
    }

    /**
     * Disables the android screensaver.
     * @param activity The activity whose window is kept on.
     */
    private void acquireScreensaverLock(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
