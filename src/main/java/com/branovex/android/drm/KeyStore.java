package com.branovex.android.drm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Keeps the key set ids of offline licences.
 */
public interface KeyStore {

    void add(@NonNull String key, @NonNull byte[] keySetId);

    @Nullable
    byte[] get(@NonNull String key);
}
