/*
 * Adds a fixed set of query parameters to the URI of every request before the standard HTTP data
 * source opens it; with a null or empty map, requests pass through unchanged.
 */
package com.branovex.android.network;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.util.Map;

class CustomHttpDataSource extends DefaultHttpDataSource {

    @Nullable
    private final Map<String, String> queryParameters;

    public CustomHttpDataSource(String userAgent, @Nullable Map<String, String> queryParameters, TransferListener transferListener) {
        // The null argument applies no content-type check, and false stops redirects that switch
        // protocol.
        super(userAgent, null, transferListener, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS, false);
        this.queryParameters = queryParameters;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        if (queryParameters != null && queryParameters.size() > 0) {

            Uri uri = dataSpec.uri;
            Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> e : queryParameters.entrySet()) {
                // appendQueryParameter adds rather than replaces, so ".../a.mpd?x=1" with {token:
                // abc} becomes ".../a.mpd?x=1&token=abc".
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
            uri = builder.build();
            // A new DataSpec carries every other field over unchanged, with only the URI replaced.
            dataSpec = new DataSpec(uri, dataSpec.postBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
        }
        return super.open(dataSpec);
    }
}
