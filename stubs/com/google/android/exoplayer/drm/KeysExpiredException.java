// Stand-in for the ExoPlayer 1.x API: the keys of a DRM session have expired.
package com.google.android.exoplayer.drm;

public final class KeysExpiredException extends Exception {
}
