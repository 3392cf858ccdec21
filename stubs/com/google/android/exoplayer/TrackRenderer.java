// Stand-in for the ExoPlayer 1.x API: a renderer driven by the player's playback thread.
package com.google.android.exoplayer;

/**
 * The player drives each renderer through its states on the playback thread: prepare, enable a
 * track, start, work, stop, disable, release.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** The renderer is released and can no longer be used. */
    public static final int STATE_RELEASED = -1;
    public static final int STATE_UNPREPARED = 0;
    public static final int STATE_PREPARED = 1;
    /** A track is enabled; the renderer does work but does not play. */
    public static final int STATE_ENABLED = 2;
    /** A track is enabled and playing. */
    public static final int STATE_STARTED = 3;

    /** A duration or position matching the longest of the other renderers. */
    public static final long MATCH_LONGEST_US = -1;
    /** A time that is not known. */
    public static final long UNKNOWN_TIME_US = -2;
    /** All of the track is buffered. */
    public static final long END_OF_TRACK_US = -3;

    private int state;

    protected final int getState() {
        return state;
    }

    final int prepare(long positionUs) throws ExoPlaybackException {
        if (state != STATE_UNPREPARED) {
            throw new IllegalStateException();
        }
        state = doPrepare(positionUs) ? STATE_PREPARED : STATE_UNPREPARED;
        return state;
    }

    /**
     * Prepares the renderer; called until it returns true.
     */
    protected abstract boolean doPrepare(long positionUs) throws ExoPlaybackException;

    protected abstract int getTrackCount();

    protected abstract MediaFormat getFormat(int track);

    final void enable(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        if (state != STATE_PREPARED) {
            throw new IllegalStateException();
        }
        state = STATE_ENABLED;
        onEnabled(track, positionUs, joining);
    }

    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
    }

    final void start() throws ExoPlaybackException {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        state = STATE_STARTED;
    }

    final void stop() throws ExoPlaybackException {
        if (state != STATE_STARTED) {
            throw new IllegalStateException();
        }
        state = STATE_ENABLED;
    }

    final void disable() throws ExoPlaybackException {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        state = STATE_PREPARED;
        onDisabled();
    }

    protected void onDisabled() throws ExoPlaybackException {
    }

    final void release() throws ExoPlaybackException {
        if (state == STATE_ENABLED || state == STATE_STARTED) {
            throw new IllegalStateException();
        }
        state = STATE_RELEASED;
        onReleased();
    }

    protected void onReleased() throws ExoPlaybackException {
    }

    /** The rate at which this renderer plays media against real time; the player's clock follows it. */
    float getPlaybackSpeed() {
        return 1f;
    }

    protected abstract boolean isEnded();

    protected abstract boolean isReady();

    /** Does the work of one turn of the playback loop at the given position. */
    protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    protected abstract void maybeThrowError() throws ExoPlaybackException;

    /** In µs, or {@link #UNKNOWN_TIME_US} or {@link #MATCH_LONGEST_US}. */
    protected abstract long getDurationUs();

    /** In µs, or {@link #UNKNOWN_TIME_US} or {@link #END_OF_TRACK_US}. */
    protected abstract long getBufferedPositionUs();

    protected abstract void seekTo(long positionUs) throws ExoPlaybackException;

    @Override
    public void handleMessage(int what, Object object) throws ExoPlaybackException {
    }
}
