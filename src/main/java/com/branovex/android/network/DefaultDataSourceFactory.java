/*
 * Collects query and header parameters and builds an HTTP-backed data source on each create()
 * call. Both parameter sets live in lazily created SimpleArrayMaps; create() hands the new source
 * a snapshot of the query parameters and sets each header on it once, so later changes only affect
 * sources created afterwards. The user agent is computed on first use and cached.
 */
package com.branovex.android.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultDataSourceFactory implements DataSourceFactory {

    /**
     * Both maps stay null until the first non-null value is added; every reader treats null as
     * empty.
     */
    private SimpleArrayMap<String, String> queryParameters;
    private SimpleArrayMap<String, String> requestParameters;
    private String userAgent;

    @NonNull
    @Override
    public UriDataSource create(@NonNull Context context, @Nullable TransferListener listener) {
        // The query map passed here is a fresh copy from getQueryParameter, so later puts on this
        // factory do not change it.
        HttpDataSource httpDataSource = PlayerSDK.HTTP_DATASOURCE_BUILDER.get(getUserAgent(), getQueryParameter(), listener);
        if (requestParameters != null) {
            for (int i = 0; i < requestParameters.size(); i++) {
                httpDataSource.setRequestProperty(requestParameters.keyAt(i), requestParameters.valueAt(i));
            }
        }
        return new ExtendedDataSource(context, listener, httpDataSource);
    }

    @Override
    public void addQueryParameter(@NonNull String key, @Nullable String value) {
        // A null key is ignored; a null value removes the key if present, and a repeated key
        // replaces its value.
        if (key != null) {
            if (value == null) {
                if (queryParameters != null) {
                    int index = queryParameters.indexOfKey(key);
                    if (index >= 0) {
                        queryParameters.removeAt(index);
                    }
                }
            } else {
                if (queryParameters == null) {
                    queryParameters = new SimpleArrayMap<>();
                }
                queryParameters.put(key, value);
            }
        }
    }

    @Override
    public void addHeaderParameter(@NonNull String key, @Nullable String value) {
        if (key != null) {
            if (value == null) {
                if (requestParameters != null) {
                    int index = requestParameters.indexOfKey(key);
                    if (index >= 0) {
                        requestParameters.removeAt(index);
                    }
                }
            } else {
                if (requestParameters == null) {
                    requestParameters = new SimpleArrayMap<>();
                }
                requestParameters.put(key, value);
            }
        }
    }

    @NonNull
    @Override
    public Map<String, String> getHeaderParameter() {
        Map<String, String> requestParameters;
        if(this.requestParameters == null) {
            // Returns an immutable empty map when nothing was ever added, and a new HashMap copy
            // otherwise, so callers cannot alter the factory's state through it.
            requestParameters = Collections.emptyMap();
        } else {
            requestParameters = new HashMap<>();
            for (int i = 0; i < this.requestParameters.size(); i++) {
                requestParameters.put(this.requestParameters.keyAt(i), this.requestParameters.valueAt(i));
            }
        }
        return requestParameters;
    }

    @NonNull
    @Override
    public Map<String, String> getQueryParameter() {
        Map<String, String> queryParameters;
        if(this.queryParameters == null) {
            queryParameters = Collections.emptyMap();
        } else {
            queryParameters = new HashMap<>();
            for (int i = 0; i < this.queryParameters.size(); i++) {
                queryParameters.put(this.queryParameters.keyAt(i), this.queryParameters.valueAt(i));
            }
        }
        return queryParameters;
    }

    @NonNull
    protected String getUserAgent() {
        // Built once and reused, so values registered with UserAgent after the first call are not
        // picked up by this factory.
        if (userAgent == null) {
            userAgent = new UserAgent().toString();
        }
        return userAgent;
    }
}
