package com.branovex.android.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.Map;

/**
 * Source of the player's UriDataSource instances, together with the query and header parameters
 * applied to them. Both getters must return a map, never null; an empty map means no parameters.
 * Passing a null value removes the key.
 */
public interface DataSourceFactory {

    /**
     * Creates a new internal {@link UriDataSource} for the player.
     *
     * @param context Context
     * @param listener TransferListener which is notified about data transfers.
     * @return a new {@link UriDataSource}
     */
    @NonNull
    UriDataSource create(@NonNull Context context, @Nullable TransferListener listener);

    /**
     * Add a query parameter which will be added to selected downloads.
     * @param key key
     * @param value if value is null the parameter will be removed
     */
    void addQueryParameter(@NonNull String key, @NonNull String value);

    /**
     * Add a header parameter which will be added to selected downloads.
     * @param key key
     * @param value if value is null the parameter will be removed
     */
    void addHeaderParameter(@NonNull String key, @NonNull String value);

    /**
     * Return a map of header parameters
     * @return a proper map. It might be empty if there are no header parameters.
     */
    @NonNull
    Map<String, String> getHeaderParameter();

    /**
     * Return a map of query parameters
     * @return a proper map. It might be empty if there are no query parameters.
     */
    @NonNull
    Map<String, String> getQueryParameter();

}
