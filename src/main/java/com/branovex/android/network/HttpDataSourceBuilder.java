package com.branovex.android.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.util.Map;

/**
 * Builds the HttpDataSource instances used for network access, so that different
 * http implementations can be plugged in.
 */
public interface HttpDataSourceBuilder {

    /**
     * This method returns an instance of the build HttpDataSource implementation.
     * @param userAgent The user agent to be used
     * @param queryParameters  Query parameter map
     * @param transferListener a listener for bandwidth measurements
     * @return an instance of the build HttpDataSource implementation.
     */
    HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> queryParameters, @Nullable TransferListener transferListener);
}
