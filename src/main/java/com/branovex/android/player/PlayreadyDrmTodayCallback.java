/*
 * Carries out the platform's PlayReady DRM requests for ExoPlayer by posting them over HTTP
 * through DrmUtils.executePost. Provisioning requests go to the URL that MediaDrm supplies, with
 * no extra request properties. Key requests go to a license URI built from the
 * DrmTodayConfiguration plus a fixed path, and DrmTodayUriFactory adds the request properties from
 * the same configuration. I/O failures are rethrown as DrmTodayException carrying an error code.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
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

/**
 * MediaDrm and its request types require API 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class PlayreadyDrmTodayCallback implements MediaDrmCallback {

    /**
     * Message used when the license server answers a key request with FileNotFoundException.
     */
    public static final String LICENSE_NOT_FOUND = "License Key not found";
    private final DrmTodayConfiguration configuration;

    public PlayreadyDrmTodayCallback(DrmTodayConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception {
        try {
            return DrmUtils.executePost(request.getDefaultUrl(), request.getData(), null);
        } catch (IOException e) {
            throw new DrmTodayException("Provisioning failed", DrmTodayException.ERROR_PROVISIONING_FAILED, e);
        }
    }

    private static final String TAG = "PR-DRMTodayCallback";
    /**
     * Added with appendEncodedPath, so the slashes stay path separators instead of being escaped.
     */
    private static final String DRMTODAY_PLAYREADY_LICENSE_BASE_PATH = "license-proxy-headerauth/drmtoday/RightsManager.asmx";

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception {
        Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
        builder.appendEncodedPath(DRMTODAY_PLAYREADY_LICENSE_BASE_PATH);

        Uri uri = builder.build();

        final Map<String, String> requestProperties = new HashMap<String, String>();
        DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);

        Log.i(TAG, "Executing DRMToday request to : " + uri);

        try {
            return DrmUtils.executePost(uri, request.getData(), requestProperties);
        } catch (FileNotFoundException e) {
            throw new DrmTodayException(LICENSE_NOT_FOUND, DrmTodayException.ERROR_KEY_NOT_FOUND);
        } catch (IOException e) {
            throw new DrmTodayException("Error during license acquisition", DrmTodayException.ERROR_IO_ERROR, e);
        }
    }
}
