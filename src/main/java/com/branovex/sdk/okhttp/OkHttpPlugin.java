/*
 * Installs an OkHttp-backed data source builder into the SDK's static HTTP data source slot when
 * the plugin is registered. The builder lazily builds one OkHttpClient from the plugin's client
 * builder and shares it across every data source it creates. Each data source adds the caller's
 * query parameters to the request URI before handing the request to OkHttp.
 */
package com.branovex.sdk.okhttp;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.util.Map;

import okhttp3.OkHttpClient;

public class OkHttpPlugin extends Plugin {

    /**
     * Kept as a builder, not a client, so the client is built only on the first data source
     * request; changes made to this builder after that are not seen.
     */
    private final OkHttpClient.Builder clientBuilder;


    public OkHttpPlugin() {
        this(new OkHttpClient.Builder());
    }

    public OkHttpPlugin(@NonNull OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;

    }

    @Override
    protected void register() {
        // A plain static assignment, so whichever registration sets this field last decides the
        // builder in use.
        PlayerSDK.HTTP_DATASOURCE_BUILDER = new OkHttpDataSourceBuilder();
    }


    class OkHttpDataSourceBuilder implements HttpDataSourceBuilder {

        private OkHttpClient client;

        @Override
        public HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> queryParameters,
                @Nullable TransferListener transferListener) {
            return new OkHttpDataSource(getClient(), userAgent, null, transferListener) {
                @Override
                public long open(DataSpec dataSpec) throws HttpDataSourceException {
                    // The query parameters are appended as the default builder's data source does.
                    if (queryParameters != null && queryParameters.size() > 0) {
                        Uri.Builder builder = dataSpec.uri.buildUpon();
                        for (Map.Entry<String, String> e : queryParameters.entrySet()) {
                            builder.appendQueryParameter(e.getKey(), e.getValue());
                        }
                        // Only the URI changes; position, length, key and flags are copied so
                        // ranged reads keep their offsets. For example, a URI with ?a=1 and
                        // parameters {b=2} becomes ?a=1&b=2.
                        dataSpec = new DataSpec(builder.build(), dataSpec.postBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
                    }
                    return super.open(dataSpec);
                }
            };
        }

        public OkHttpClient getClient() {
            if (client == null) {
                // The client is built on first use
                client = clientBuilder.build();
            }
            return client;
        }

    }
}
