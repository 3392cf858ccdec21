// Stand-in for the ExoPlayer 1.x API: argument and state checks.
package com.google.android.exoplayer.util;

public final class Assertions {

    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
