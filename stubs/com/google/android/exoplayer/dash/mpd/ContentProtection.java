// Stand-in for the ExoPlayer 1.x API: a ContentProtection element of a DASH manifest.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.drm.DrmInitData;

import java.util.UUID;

public class ContentProtection {

    public final String schemeUriId;
    /** The DRM system's UUID, or null when the element names none. */
    public final UUID uuid;
    /** The scheme's init data, or null when the element holds none. */
    public final DrmInitData.SchemeInitData data;

    public ContentProtection(String schemeUriId, UUID uuid, DrmInitData.SchemeInitData data) {
        this.schemeUriId = schemeUriId;
        this.uuid = uuid;
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContentProtection)) {
            return false;
        }
        ContentProtection other = (ContentProtection) obj;
        return same(schemeUriId, other.schemeUriId) && same(uuid, other.uuid) && same(data, other.data);
    }

    @Override
    public int hashCode() {
        return (schemeUriId == null ? 0 : schemeUriId.hashCode()) * 31 + (uuid == null ? 0 : uuid.hashCode());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
