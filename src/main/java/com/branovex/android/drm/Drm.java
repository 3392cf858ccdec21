package com.branovex.android.drm;

/**
 * The DRM systems the SDK knows. The ordinal is parcelled, so the order must not change.
 */
public enum Drm {
    Widevine,
    Playready,
    Oma,
    BestAvailable
}
