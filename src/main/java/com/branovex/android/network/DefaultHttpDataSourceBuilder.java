/*
 * Supplies CustomHttpDataSource as the HTTP source, so the given query parameters are appended to
 * each request URI on open.
 */
package com.branovex.android.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.util.Map;

/**
 * Creates the default HTTP data source
 */
public class DefaultHttpDataSourceBuilder implements HttpDataSourceBuilder {

    @Override
    public HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> queryParameters, @Nullable TransferListener transferListener) {
        // Each call returns a new instance; nothing is shared between sources.
        return new CustomHttpDataSource(userAgent, queryParameters, transferListener);
    }
}
