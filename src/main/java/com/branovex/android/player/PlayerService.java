package com.branovex.android.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Support for background playback. Requires manifest changes as well as an activity functioning as
 * a controller for the service.
 *
 */
public class PlayerService extends Service {
    private static final String TAG = "PlayerService";

    /**
     * Non-null only while a controller has been handed to the service for background playback.
     */
    private PlayerController backgroundedController;

    public class Binder extends android.os.Binder {

        /**
         * Inits the service.
         *
         * @param playerView the view to reconnect to a backgrounded controller, if there is one
         * @return whether a backgrounded controller has been set to the given view
         */
        public boolean init(@NonNull IPlayerView playerView) {
            // Captured before the field is cleared, so the return value says whether a
            // backgrounded controller was reattached.
            boolean outdatedControllerAlive = backgroundedController != null;
            if (backgroundedController != null) {
                Log.i(TAG, "Reconnecting to background player");
                playerView.setPlayerController(backgroundedController);
                // The reference is dropped after reattaching, so a later killBackgroundPlayer
                // cannot destroy the controller the view now owns.
                backgroundedController.setBackgrounded(false);
                backgroundedController = null;
            }
            if (outdatedControllerAlive) {
                playerView.prepareSurface();
            }

            // Runs on every init. Once a view is attached again, the service gives up foreground
            // and stops itself.
            stopForeground(true);
            stopSelf();
            return outdatedControllerAlive;
        }

        /**
         * Releases a playerView and suspends to background.
         *
         * @param playerView the playerView to be suspended
         * @param notification the notification shown in the systembar
         * @param killController whether the lifecycle delegate should release the player
         */
        public void releaseToBackground(@NonNull IPlayerView playerView, int notificationId, @NonNull Notification notification, boolean killController) {
            // Must run before the view's controller is set to null, because the controller is read
            // from the view here.
            background(playerView.getPlayerController(), notificationId, notification);
            if (killController) {
                playerView.getLifecycleDelegate().releasePlayer(true);
            }
            playerView.setPlayerController(null);
        }

        /**
         * Only releases a playerView.
         *
         * @param playerView the playerView to be released
         * @param killController whether the lifecycle delegate should release the player
         */
        public void release(@NonNull IPlayerView playerView, boolean killController) {
            if (killController) {
                playerView.getLifecycleDelegate().releasePlayer(false);
            }
            playerView.setPlayerController(null);
        }

        /**
         * Kills the background player.
         */
        public void killBackgroundPlayer(boolean stopForeground) {
            if (backgroundedController != null) {
                backgroundedController.destroy();
                backgroundedController = null;
            }
            stopForeground(stopForeground);
            stopSelf();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Created PlayerService [" + hashCode() + "]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroyed PlayerService [" + hashCode() + "]");
        stopForeground(true);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding to player service");
        return new Binder();
    }

    /**
     * startService makes this a started service, so it keeps running after clients unbind.
     * startForeground then ties it to the given notification.
     */
    private void background(PlayerController playerController, int notificationId, Notification notification) {
        backgroundedController = playerController;
        backgroundedController.setBackgrounded(true);
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        startService(intent);
        startForeground(notificationId, notification);
    }

}
