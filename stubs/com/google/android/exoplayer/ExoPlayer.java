// Stand-in for the ExoPlayer 1.x API: the player, its states, listeners and components.
package com.google.android.exoplayer;

import android.os.Looper;

/**
 * Plays media through the renderers it is prepared with. The work is done on a playback thread of
 * its own; listeners are called on the looper of the thread that created the player.
 */
public interface ExoPlayer {

    /** No media is prepared. */
    int STATE_IDLE = 1;
    /** The renderers are being prepared. */
    int STATE_PREPARING = 2;
    /** Playback waits for media to be buffered. */
    int STATE_BUFFERING = 3;
    /** Playback can go on; it does while the play-when-ready flag is set. */
    int STATE_READY = 4;
    /** Playback has reached the end of the media. */
    int STATE_ENDED = 5;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;
    /** The track index that disables a renderer. */
    int TRACK_DISABLED = -1;

    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** The playback thread has taken on every change of the play-when-ready flag. */
        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Takes messages that are sent to it through the player, on the playback thread. */
    interface ExoPlayerComponent {

        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    Looper getPlaybackLooper();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    void prepare(TrackRenderer... renderers);

    int getTrackCount(int rendererIndex);

    /** Selects a track of a renderer; a negative or out-of-range index disables the renderer. */
    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlayWhenReadyCommitted();

    /** @param positionMs the position to seek to, in ms. */
    void seekTo(long positionMs);

    void release();

    /** Sends a message to a component, handled on the playback thread. */
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** As {@link #sendMessage}, returning once the component has handled it. */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** In ms, or {@link #UNKNOWN_TIME}. */
    long getDuration();

    /** In ms. */
    long getCurrentPosition();

    /** In ms, or {@link #UNKNOWN_TIME}. */
    long getBufferedPosition();
}
