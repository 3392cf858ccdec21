// Stand-in for the ExoPlayer 1.x API: receives a format, and the DRM data that goes with it, from a sample source.
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmInitData;

public final class MediaFormatHolder {

    public MediaFormat format;
    /** The DRM init data of the media, or null when it is clear. */
    public DrmInitData drmInitData;
}
