package com.branovex.android.drm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A key store that keeps the offline keys in memory only, for the lifetime of the process.
 */
public class MemoryKeyStore implements KeyStore {

    private final Map<String, byte[]> keys = new HashMap<>();

    @Override
    public synchronized void add(@NonNull String key, @NonNull byte[] keySetId) {
        keys.put(key, keySetId);
    }

    @Nullable
    @Override
    public synchronized byte[] get(@NonNull String key) {
        return keys.get(key);
    }
}
