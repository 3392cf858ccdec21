/*
 * Builds audio and video renderers for PlayReady-protected content. isTypeSupported accepts a
 * track only when the device supports PlayReady and the matching field of the DRM configuration
 * names it. createSessionManager then supplies the PlayReady session manager, turning
 * UnsupportedDrmException into a BranovexPlayerException.
 */
package com.branovex.android.player;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

class PlayreadyTrackRendererBuilder extends MediaCodecTrackRendererBuilder {
    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        // Audio tracks are checked against audioDrm, video tracks against drm; a null
        // configuration never matches.
        return ((type == TrackRendererPlugin.Type.Audio) || (type == TrackRendererPlugin.Type.Video)) &&
                DrmUtils.isDrmSupported(Drm.Playready) &&
                drmConfiguration != null &&
                (type == TrackRendererPlugin.Type.Audio ? drmConfiguration.audioDrm == Drm.Playready : drmConfiguration.drm == Drm.Playready);
    }

    @Override
    protected DrmSessionManager createSessionManager(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws BranovexPlayerException {
        // The API level check runs before any session manager is created.
        checkApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            return BranovexDrmSessionManager.newPlayreadyInstance(playerController, drmConfiguration, type);
        } catch (UnsupportedDrmException e) {
            // Reported as an error-severity unsupported-DRM failure with the original exception
            // attached.
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_UNSUPPORTED_DRM, null, e);
        }
    }
}
