// Stand-in for the ExoPlayer 1.x API: the audio output's errors (the stand-in plays no audio).
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    /** The audio output could not be set up. */
    public static final class InitializationException extends Exception {
    }

    /** Writing to the audio output failed. */
    public static final class WriteException extends Exception {
    }
}
