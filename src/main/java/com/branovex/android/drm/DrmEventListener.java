package com.branovex.android.drm;

/**
 * Receives DRM events of the player.
 */
public interface DrmEventListener {

    /**
     * Called when the licence keys of the content have been loaded.
     */
    void onLicenseKeysLoaded();
}
