// Stand-in for the ExoPlayer 1.x API: the audio output's errors (the stand-in plays no audio).
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    /** The audio output could not be set up. */
    public static final class InitializationException extends Exception {

        /** The state that android.media.AudioTrack reported. */
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", Config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    /** Writing to the audio output failed. */
    public static final class WriteException extends Exception {

        /** The error code that android.media.AudioTrack.write returned. */
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
