/*
 * Stores offline licence keys as Base64 strings in an app-private SharedPreferences file, named
 * DEFAULT_PREF_NAME unless another name is given. Each key is kept under its own name, so adding
 * with an existing name replaces the stored bytes.
 */
package com.branovex.android.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

/**
 * A low level key store that keeps the offline keys in shared preferences
 */
public class SharedPreferencesKeyStore implements KeyStore {


    public static final String DEFAULT_PREF_NAME = "branovex.offline.keys";
    protected final SharedPreferences store;

    public SharedPreferencesKeyStore(@NonNull Context context) {
        this(context, DEFAULT_PREF_NAME);
    }

    public SharedPreferencesKeyStore(@NonNull Context context, @NonNull String name) {
        this(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public SharedPreferencesKeyStore(@NonNull SharedPreferences sharedPreferences) {
        this.store = sharedPreferences;
    }

    @Override
    public void add(@NonNull String key, @NonNull byte[] offlineKey) {
        // apply() writes to disk in the background, while get sees the new value in memory at
        // once.
        store.edit()
                .putString(key, Base64.encodeToString(offlineKey, Base64.NO_WRAP))
                .apply();
    }
    @Nullable
    @Override
    public byte[] get(@NonNull String key) {
        String encodedKey = store.getString(key, null);
        // Returns null for an unknown key; NO_WRAP matches how add encoded the value.
        return encodedKey != null ? Base64.decode(encodedKey, Base64.NO_WRAP) : null;
    }


}
