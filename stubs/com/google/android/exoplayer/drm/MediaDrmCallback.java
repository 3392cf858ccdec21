// Stand-in for the ExoPlayer 1.x API: carries a DRM session's provisioning and key requests to a server.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

public interface MediaDrmCallback {

    /** Returns the server's provisioning response. */
    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

    /** Returns the server's key response. */
    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
