/*
 * Decides whether Widevine handles a track, and supplies the DrmSessionManager for that track's
 * renderer. A track qualifies only if it is audio or video, the device supports Widevine, and the
 * matching configuration field names Widevine: audioDrm for audio, drm for video. Session managers
 * come from BranovexDrmSessionManager after an API level check. One manager can be cached in a
 * field and returned on later calls, so a builder instance holds state across tracks.
 */
package com.branovex.android.player;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

class WidevineTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    private static final String TAG = "WidevineTrackBuilder";
    /**
     * Cached manager. It is reused across calls only when a DRMToday configuration has an assetId;
     * otherwise each call overwrites it.
     */
    DrmSessionManager singleSessionManager;

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        // Start by matching type
        if ((type == TrackRendererPlugin.Type.Audio || type == TrackRendererPlugin.Type.Video)
                && DrmUtils.isDrmSupported(Drm.Widevine) && drmConfiguration != null) {
            // Check matching drm type and drm definition.
            if (type == TrackRendererPlugin.Type.Audio) {
                return drmConfiguration.audioDrm == Drm.Widevine;
            } else {
                return drmConfiguration.drm == Drm.Widevine;
            }
        }
        return false;
    }

    @Override
    protected DrmSessionManager createSessionManager(@NonNull PlayerController player, @Nullable DrmConfiguration configuration, TrackRendererPlugin.Type type) throws BranovexPlayerException {
        checkApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            DrmTodayConfiguration dtConfiguration = null;
            // A configuration of any other DrmConfiguration type is treated like none:
            // dtConfiguration stays null and multiple sessions are used.
            if (configuration != null && configuration instanceof DrmTodayConfiguration) {
                dtConfiguration = (DrmTodayConfiguration) configuration;
            }
            // If an assetId is set, a single DRM session is shared by all tracks.
            // Otherwise each track gets its own DRM session.
            boolean multipleSessions = dtConfiguration == null || dtConfiguration.assetId == null;
            if (dtConfiguration != null && dtConfiguration.assetId == null) {
                Log.w(TAG, "Please consider specifying the assetID also for Widevine playback. Only one Key request will be required in that case and you can mix multiple keys (SD/HD) in a representation set.");

            }

            if (multipleSessions || singleSessionManager == null) {
                // Example: with an assetId set, the first call, say for video, creates a manager
                // typed Other, and a later audio call returns that same object. Without an
                // assetId, a video call and an audio call each build a new manager tagged with
                // their own type.
                singleSessionManager = BranovexDrmSessionManager.newWidevineInstance(player, configuration, multipleSessions ? type : TrackRendererPlugin.Type.Other);
                if(multipleSessions){
                    Log.i(TAG, "Using multiple DRM Sessions. One for each track.");
                }else{
                    Log.i(TAG, "Using a single DRM Sessions for all tracks.");
                }
            }
            return singleSessionManager;
        } catch (UnsupportedDrmException e) {
            // The exception carries no message but keeps the UnsupportedDrmException as its cause.
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_UNSUPPORTED_DRM, null, e);
        }
    }
}
