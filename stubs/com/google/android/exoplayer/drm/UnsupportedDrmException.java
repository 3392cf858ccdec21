// Stand-in for the ExoPlayer 1.x API: the device lacks, or cannot set up, the DRM scheme asked for.
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {

    /** The device does not support the scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The scheme's DRM could not be set up. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public UnsupportedDrmException(int reason, Exception cause) {
        super(cause);
    }
}
