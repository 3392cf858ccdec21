package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Callback for a plain {@link DrmConfiguration}: key requests are posted to the configuration's
 * URL (or the request's default URL when it has none) with its request parameters as headers.
 */
@TargetApi(18)
public class SimpleMediaDrmCallback implements MediaDrmCallback {

    private final DrmConfiguration configuration;

    public SimpleMediaDrmCallback(DrmConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception {
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return DrmUtils.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception {
        String url = TextUtils.isEmpty(configuration.url) ? request.getDefaultUrl() : configuration.url;
        Map<String, String> requestProperties = new HashMap<>();
        for (String key : configuration.requestParameters.keySet()) {
            requestProperties.put(key, configuration.requestParameters.getString(key));
        }
        return DrmUtils.executePost(url, request.getData(), requestProperties);
    }
}
