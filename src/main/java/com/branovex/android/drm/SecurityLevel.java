package com.branovex.android.drm;

/**
 * Ordered from strongest to weakest protection.
 */
public enum SecurityLevel {
    // L1 == Secure Media Path (SD, HD)
    SECURE_MEDIA_PATH,
    // L2 == TEE crypto, software playback
    ROOT_OF_TRUST,
    // L3 == Software only
    SOFTWARE
}
