// Stand-in for the ExoPlayer 1.x API: small helpers shared by the engine.
package com.google.android.exoplayer.util;

import android.os.Build;

public final class Util {

    /** The device's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
