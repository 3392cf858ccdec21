/*
 * Sends Widevine provisioning and license requests as HTTP POSTs through DrmUtils, for ExoPlayer's
 * DRM session handling. Provisioning posts to the request's default URL with the request data
 * appended as a signedRequest query parameter. Key requests use the request's own URL when it has
 * one; otherwise they use a DRMToday license URL and headers built from the configuration. The
 * response's JSON license field is Base64-decoded into the key bytes, and network or parse
 * failures are rethrown as DrmTodayException with distinct error codes.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtils;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * callback implementation for DRMToday
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class WidevineDrmTodayCallback implements MediaDrmCallback {

    private final DrmTodayConfiguration configuration;

    public final static String LICENSE_NOT_FOUND = "License Key not found";
    static final String KEY_ASSET_ID = "assetId";
    static final String KEY_LOG_REQUEST_ID = "logRequestId";
    static final String KEY_VARIANT_ID = "variantId";
    public static final String DRMTODAY_WIDEVINE_LICENSE_BASE_PATH = "license-proxy-widevine/cenc/";
    private static final String TAG = "DRMTodayCallback";

    public WidevineDrmTodayCallback(DrmTodayConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception {
        // The parameter is joined with '&', so it follows whatever query the default URL already
        // carries, and the data bytes become text through the platform default charset.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        try {
            return DrmUtils.executePost(url, null, null);
        } catch (IOException e) {
            throw new DrmTodayException("Provisioning failed", DrmTodayException.ERROR_PROVISIONING_FAILED, e);
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception {
        String defaultUrl = request.getDefaultUrl();
        Uri uri;
        // Stays null when the request brings its own URL, so executePost gets no request
        // properties in that case.
        Map<String, String> requestProperties = null;
        if (TextUtils.isEmpty(defaultUrl)) {
            Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
            // appendEncodedPath adds the path as given, without escaping, after whatever path the
            // factory builder already holds.
            builder.appendEncodedPath(DRMTODAY_WIDEVINE_LICENSE_BASE_PATH);
            uri = builder.build();
            // The key request carries no URL, so the DRMToday license URL and the
            // request headers are set up here.
            requestProperties = new HashMap<>();
            DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);
        } else {
            uri = Uri.parse(request.getDefaultUrl());
        }

        Log.i(TAG, "Executing DRMToday request to : " + uri);
        byte[] data;
        try {
            data = DrmUtils.executePost(uri, request.getData(), requestProperties);
        } catch (FileNotFoundException e) {
            throw new DrmTodayException(LICENSE_NOT_FOUND, DrmTodayException.ERROR_KEY_NOT_FOUND);
        } catch (IOException e) {
            throw new DrmTodayException("Error during license acquisition", DrmTodayException.ERROR_IO_ERROR, e);
        }
        String license;
        try {
            // The response must be a JSON object with a string "license" field. Anything else is
            // logged with the raw body and reported as ERROR_UNKNOWN.
            license = new JSONObject(new String(data)).getString("license");
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing DRMToday response: " + new String(data), e);
            throw new DrmTodayException("Error while parsing response", DrmTodayException.ERROR_UNKNOWN, e);
        }
        // Malformed Base64 throws IllegalArgumentException, which is not wrapped.
        return Base64.decode(license, Base64.DEFAULT);
    }
}
