package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A view that displays a PlayerController. The controller may be set to null, yet the getter is
 * declared non-null.
 */
public interface IPlayerView {

    /**
     * Adds a layer on top of the player view. Can be called
     * to attach play controls or the like.
     *
     * @param view the view to add
     */
    void addView(View view);


    /**
     * Declared non-null; implementations must always return a delegate.
     */
    @NonNull
    PlayerViewLifecycleDelegate getLifecycleDelegate();


    /**
     * Declared non-null even though setPlayerController accepts null.
     */
    @NonNull
    PlayerController getPlayerController();


    /**
     * Prepares a surface
     */
    void prepareSurface();


    /**
     * Sets a player controller that is used as the model for this player
     * view.
     *
     * @param playerController a controller or null
     */
    void setPlayerController(@Nullable PlayerController playerController);

    /**
     * Makes a surface visible or hidden.
     *
     * @param visible true for visible
     */
    void setVisible(boolean visible);
}
