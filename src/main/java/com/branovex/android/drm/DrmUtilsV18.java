/*
 * Probes the platform MediaDrm for the PlayReady and Widevine security levels and stores them in
 * the map passed from DrmUtils.getDeviceSecurityLevel, which calls it only on API 18 and above.
 * Each supported scheme gets a new MediaDrm session, whose securityLevel property is mapped to a
 * SecurityLevel before the session is released.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;

import com.branovex.android.SdkConsts;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class DrmUtilsV18 {
    static void initSecurityLevelsV18(SimpleArrayMap<Drm, SecurityLevel> deviceSecurityLevel) {
        // A scheme the platform rejects gets no entry, so its lookup returns null.
        if (DrmUtils.isDrmSupported(Drm.Playready)) {
            try {
                deviceSecurityLevel.put(Drm.Playready, getSecurityLevelFromMediaDrm(new MediaDrm(SdkConsts.PLAYREADY_UUID)));
            } catch (UnsupportedSchemeException e) {
                // Playready not supported
            }
        }
        if (DrmUtils.isDrmSupported(Drm.Widevine)) {
            try {
                deviceSecurityLevel.put(Drm.Widevine, getSecurityLevelFromMediaDrm(new MediaDrm(SdkConsts.WIDEVINE_UUID)));
            } catch (UnsupportedSchemeException e) {
                // Widevine is not supported
            }
        }
    }
    private static SecurityLevel getSecurityLevelFromMediaDrm(MediaDrm mediaDrm) {
        try {
            // L1 == Secure Media Path (SD, HD)
            // L2 == TEE crypto, software playback
            // L3 == Software only
            String propertyString = mediaDrm.getPropertyString("securityLevel");
            // Any value other than L1 or L2, including L3, falls through to SOFTWARE; a null
            // property makes the switch throw, which the catch also turns into SOFTWARE.
            switch (propertyString) {
                case "L1":
                    return SecurityLevel.SECURE_MEDIA_PATH;
                case "L2":
                    return SecurityLevel.ROOT_OF_TRUST;
            }
        } catch (Exception e) {
            // Some unknown error. We assume software level then
        } finally {
            // Runs whichever branch returned, so each probe frees its DRM session.
            mediaDrm.release();
        }
        return SecurityLevel.SOFTWARE;
    }

}
