/*
 * A renderer with no media of its own that reports playback position to PlayerListeners. ExoPlayer
 * passes it the position in doPrepare and doSomeWork. It fires the position in milliseconds on
 * prepare, then again whenever the whole-second value moves by at least one. It reports itself
 * ready, ended and fully buffered, with one track and no format.
 */
package com.branovex.android.player;

import android.support.annotation.NonNull;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.util.concurrent.TimeUnit;

class PositionTrackRenderer extends TrackRenderer {
    @NonNull
    private final PlayerListeners playerListeners;
    /**
     * Whole seconds of the last reported position; -1 until doPrepare sets it.
     */
    private long currentPositionS = -1;

    public PositionTrackRenderer(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected long getDurationUs() {
        return -2L;
    }

    @Override
    protected long getBufferedPositionUs() {
        // Reports itself fully buffered, as it has no data to load.
        return END_OF_TRACK_US;
    }

    @Override
    protected void seekTo(long timeUs) throws ExoPlaybackException {
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
    }

    @Override
    protected boolean isEnded() {
        return true;
    }

    @Override
    protected int getTrackCount() {
        return 1;
    }

    @Override
    protected MediaFormat getFormat(int track) {
        return null;
    }

    @Override
    protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        currentPositionS = getSeconds(positionUs);
        // Reports the starting position at once; dividing microseconds by 1000 gives milliseconds.
        playerListeners.firePlaybackPositionChanged(positionUs / 1000);
        return true;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        long newPositionS = getSeconds(positionUs);
        // The absolute difference also catches seeks backwards. With the last report at 4 s, 4.9 s
        // gives 4 and no event; 5.0 s fires with 5000 ms; a seek back to 2.3 s fires too.
        if (Math.abs(newPositionS - currentPositionS) >= 1) {
            playerListeners.firePlaybackPositionChanged(positionUs / 1000);
            currentPositionS = newPositionS;
        }
    }

    private long getSeconds(long positionUs) {
        // Truncates toward zero, e.g. 1,999,999 µs gives 1 s.
        return TimeUnit.SECONDS.convert(positionUs, TimeUnit.MICROSECONDS);
    }

}
