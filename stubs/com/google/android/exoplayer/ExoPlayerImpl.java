// Stand-in for the ExoPlayer 1.x API: the player engine. It decodes nothing; it runs the states, the clock and the renderers.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The public side lives on the creating thread; the work runs on a playback thread, which drives
 * the renderers with a clock that advances while playing.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private static final String TAG = "ExoPlayerImpl";

    // Messages to the playback thread.
    private static final int MSG_PREPARE = 1;
    private static final int MSG_DO_SOME_WORK = 2;
    private static final int MSG_SET_PLAY_WHEN_READY = 3;
    private static final int MSG_SEEK_TO = 4;
    private static final int MSG_SET_SELECTED_TRACK = 5;
    private static final int MSG_CUSTOM = 6;
    private static final int MSG_RELEASE = 7;

    // Events to the creating thread.
    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_STATE_CHANGED = 2;
    private static final int EVENT_PLAY_WHEN_READY_ACK = 3;
    private static final int EVENT_SEEK_ACK = 4;
    private static final int EVENT_ERROR = 5;
    private static final int EVENT_NOTIFY_STATE = 6;

    /** The period of the work loop while playing or buffering, and while paused, in ms. */
    private static final int ACTIVE_INTERVAL_MS = 10;
    private static final int IDLE_INTERVAL_MS = 1000;

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private final MediaFormat[][] trackFormats;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int pendingPlayWhenReadyAcks;
    private int pendingSeeks;
    private long seekPositionMs;

    private final Internal internal;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
        trackFormats = new MediaFormat[rendererCount][];
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // The playback events go to the looper of the creating thread, or to the main looper when
        // that thread has none; in ExoPlayer 1.x the player builds this handler with new
        // Handler(), which throws on a thread without a looper, so this stub accepts a creating
        // thread that ExoPlayer would refuse.
        eventHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                handleEvent(msg);
            }
        };
        internal = new Internal(eventHandler, selectedTracks);
    }

    @Override
    public Looper getPlaybackLooper() {
        return internal.thread.getLooper();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        Arrays.fill(trackFormats, null);
        playbackState = STATE_PREPARING;
        // Listeners hear of it from the looper, so those added right after this call do too.
        eventHandler.sendEmptyMessage(EVENT_NOTIFY_STATE);
        internal.handler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return trackFormats[rendererIndex] == null ? 0 : trackFormats[rendererIndex].length;
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (selectedTracks[rendererIndex] != trackIndex) {
            selectedTracks[rendererIndex] = trackIndex;
            internal.handler.obtainMessage(MSG_SET_SELECTED_TRACK, rendererIndex, trackIndex).sendToTarget();
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            pendingPlayWhenReadyAcks++;
            internal.handler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlayWhenReadyCommitted() {
        return pendingPlayWhenReadyAcks == 0;
    }

    @Override
    public void seekTo(long positionMs) {
        seekPositionMs = positionMs;
        pendingSeeks++;
        internal.handler.obtainMessage(MSG_SEEK_TO, positionMs).sendToTarget();
    }

    @Override
    public void release() {
        internal.release();
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        internal.handler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message, null})
                .sendToTarget();
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        Object[] payload = {target, message, null};
        synchronized (payload) {
            internal.handler.obtainMessage(MSG_CUSTOM, messageType, 0, payload).sendToTarget();
            while (payload[2] == null && !internal.released) {
                try {
                    payload.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public long getDuration() {
        long durationUs = internal.durationUs;
        return durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {
        // The position at which the renderers last did their work.
        return pendingSeeks > 0 ? seekPositionMs : internal.positionUs / 1000;
    }

    @Override
    public long getBufferedPosition() {
        long bufferedPositionUs = internal.bufferedPositionUs;
        return bufferedPositionUs < 0 ? UNKNOWN_TIME : bufferedPositionUs / 1000;
    }

    private void handleEvent(Message msg) {
        switch (msg.what) {
            case EVENT_PREPARED: {
                MediaFormat[][] formats = (MediaFormat[][]) msg.obj;
                System.arraycopy(formats, 0, trackFormats, 0, formats.length);
                setState(msg.arg1);
                break;
            }
            case EVENT_STATE_CHANGED:
                setState(msg.arg1);
                break;
            case EVENT_NOTIFY_STATE:
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
                break;
            case EVENT_PLAY_WHEN_READY_ACK:
                pendingPlayWhenReadyAcks--;
                if (pendingPlayWhenReadyAcks == 0) {
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
                break;
            case EVENT_SEEK_ACK:
                pendingSeeks--;
                break;
            case EVENT_ERROR:
                for (Listener listener : listeners) {
                    listener.onPlayerError((ExoPlaybackException) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    /** The playback thread's side: all its fields except the volatile ones are used on that thread only. */
    private static final class Internal implements Handler.Callback {

        final HandlerThread thread;
        final Handler handler;
        private final Handler eventHandler;
        private final int[] initialSelectedTracks;

        volatile long positionUs;
        volatile long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        volatile long bufferedPositionUs = TrackRenderer.UNKNOWN_TIME_US;
        volatile boolean released;

        private TrackRenderer[] renderers;
        private int[] selectedTracks;
        private final List<TrackRenderer> enabledRenderers = new ArrayList<>();
        private boolean prepared;
        private boolean playWhenReady;
        private int state = STATE_IDLE;

        /**
         * The clock: while running, the position is {@code clockBaseUs} plus the time since
         * {@code clockStartUs} times the speed.
         */
        private boolean clockRunning;
        private long clockBaseUs;
        private long clockStartUs;
        private float clockSpeed = 1f;

        Internal(Handler eventHandler, int[] selectedTracks) {
            this.eventHandler = eventHandler;
            this.initialSelectedTracks = selectedTracks;
            thread = new HandlerThread("ExoPlayerImpl:Playback", android.os.Process.THREAD_PRIORITY_AUDIO);
            thread.start();
            handler = new Handler(thread.getLooper(), this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_PREPARE:
                        renderers = (TrackRenderer[]) msg.obj;
                        selectedTracks = initialSelectedTracks.clone();
                        prepared = false;
                        setClock(0);
                        setState(STATE_PREPARING);
                        incrementalPrepare();
                        return true;
                    case MSG_DO_SOME_WORK:
                        if (!prepared) {
                            incrementalPrepare();
                        } else {
                            doSomeWork();
                        }
                        return true;
                    case MSG_SET_PLAY_WHEN_READY:
                        setPlayWhenReady(msg.arg1 != 0);
                        return true;
                    case MSG_SEEK_TO:
                        seekTo((Long) msg.obj * 1000);
                        return true;
                    case MSG_SET_SELECTED_TRACK:
                        setSelectedTrack(msg.arg1, msg.arg2);
                        return true;
                    case MSG_CUSTOM:
                        sendMessage(msg.arg1, (Object[]) msg.obj);
                        return true;
                    case MSG_RELEASE:
                        releaseInternal();
                        return true;
                    default:
                        return false;
                }
            } catch (ExoPlaybackException e) {
                Log.e(TAG, "Internal track renderer error.", e);
                onError(e);
                return true;
            } catch (RuntimeException e) {
                Log.e(TAG, "Internal runtime error.", e);
                onError(new ExoPlaybackException(e));
                return true;
            }
        }

        private void onError(ExoPlaybackException e) {
            eventHandler.obtainMessage(EVENT_ERROR, e).sendToTarget();
            stopAndDisable();
            setState(STATE_IDLE);
        }

        private void incrementalPrepare() throws ExoPlaybackException {
            boolean allPrepared = true;
            for (TrackRenderer renderer : renderers) {
                if (renderer.getState() == TrackRenderer.STATE_UNPREPARED
                        && renderer.prepare(positionUs) == TrackRenderer.STATE_UNPREPARED) {
                    renderer.maybeThrowError();
                    allPrepared = false;
                }
            }
            if (!allPrepared) {
                scheduleWork(ACTIVE_INTERVAL_MS);
                return;
            }
            MediaFormat[][] formats = new MediaFormat[renderers.length][];
            for (int i = 0; i < renderers.length; i++) {
                int trackCount = renderers[i].getTrackCount();
                formats[i] = new MediaFormat[trackCount];
                for (int t = 0; t < trackCount; t++) {
                    formats[i][t] = renderers[i].getFormat(t);
                }
                maybeEnable(i);
            }
            prepared = true;
            updateDurationAndBuffered();
            state = STATE_BUFFERING;
            eventHandler.obtainMessage(EVENT_PREPARED, state, 0, formats).sendToTarget();
            handler.removeMessages(MSG_DO_SOME_WORK);
            handler.sendEmptyMessage(MSG_DO_SOME_WORK);
        }

        private void maybeEnable(int rendererIndex) throws ExoPlaybackException {
            TrackRenderer renderer = renderers[rendererIndex];
            int track = selectedTracks[rendererIndex];
            if (track >= 0 && track < renderer.getTrackCount()) {
                renderer.enable(track, positionUs, false);
                enabledRenderers.add(renderer);
                if (state == STATE_READY && playWhenReady) {
                    renderer.start();
                }
            }
        }

        private void doSomeWork() throws ExoPlaybackException {
            handler.removeMessages(MSG_DO_SOME_WORK);
            long operationStartMs = SystemClock.elapsedRealtime();
            // The position always comes from this stub's own clock, which is scaled by the
            // renderers' speed; in ExoPlayer 1.x it follows the media clock of an enabled renderer
            // that has one, such as the audio renderer, and uses a standalone clock only when no
            // renderer has one.
            positionUs = clockPositionUs();
            long elapsedRealtimeUs = operationStartMs * 1000;
            boolean allEnded = true;
            boolean allReady = true;
            for (TrackRenderer renderer : enabledRenderers) {
                renderer.doSomeWork(positionUs, elapsedRealtimeUs);
                boolean ended = renderer.isEnded();
                allEnded &= ended;
                // Here a renderer counts as ready when it has ended or isReady says so. In
                // ExoPlayer 1.x, leaving the buffering state also needs each renderer that has not
                // ended to have buffered a minimum time ahead of the position (2.5 s to start and
                // 5 s after a rebuffer with the factory defaults), so this stub reaches the ready
                // state sooner.
                boolean ready = ended || renderer.isReady();
                if (!ready) {
                    renderer.maybeThrowError();
                }
                allReady &= ready;
            }
            updateDurationAndBuffered();
            long duration = durationUs;
            // Playback ends here when every enabled renderer has ended, or as soon as the clock
            // reaches a known duration, and the clock is then held at that duration. ExoPlayer 1.x
            // ends only when all renderers have ended.
            if (allEnded || (duration >= 0 && positionUs >= duration)) {
                stopRenderers();
                if (duration >= 0 && positionUs > duration) {
                    setClock(duration);
                }
                setState(STATE_ENDED);
                return;
            }
            if (state == STATE_BUFFERING && allReady) {
                setState(STATE_READY);
                if (playWhenReady) {
                    startRenderers();
                }
            } else if (state == STATE_READY && !allReady) {
                setState(STATE_BUFFERING);
                stopRenderers();
            }
            boolean active = playWhenReady && state == STATE_READY || state == STATE_BUFFERING;
            scheduleWork(active ? ACTIVE_INTERVAL_MS : IDLE_INTERVAL_MS);
        }

        private void updateDurationAndBuffered() {
            long duration = TrackRenderer.UNKNOWN_TIME_US;
            for (TrackRenderer renderer : enabledRenderers) {
                long rendererDurationUs = renderer.getDurationUs();
                if (rendererDurationUs >= 0) {
                    duration = Math.max(duration, rendererDurationUs);
                }
            }
            durationUs = duration;
            long buffered = Long.MAX_VALUE;
            for (TrackRenderer renderer : enabledRenderers) {
                long rendererBufferedUs = renderer.getBufferedPositionUs();
                if (rendererBufferedUs == TrackRenderer.END_OF_TRACK_US) {
                    rendererBufferedUs = duration;
                }
                if (rendererBufferedUs >= 0) {
                    buffered = Math.min(buffered, rendererBufferedUs);
                }
            }
            bufferedPositionUs = buffered == Long.MAX_VALUE ? TrackRenderer.UNKNOWN_TIME_US : buffered;
        }

        private void setPlayWhenReady(boolean playWhenReady) throws ExoPlaybackException {
            this.playWhenReady = playWhenReady;
            if (state == STATE_READY) {
                if (playWhenReady) {
                    startRenderers();
                } else {
                    positionUs = clockPositionUs();
                    stopRenderers();
                }
            }
            eventHandler.sendEmptyMessage(EVENT_PLAY_WHEN_READY_ACK);
            if (prepared && state != STATE_ENDED) {
                handler.sendEmptyMessage(MSG_DO_SOME_WORK);
            }
        }

        private void seekTo(long seekPositionUs) throws ExoPlaybackException {
            try {
                if (prepared && state != STATE_IDLE) {
                    stopRenderers();
                    setClock(Math.max(0, seekPositionUs));
                    for (TrackRenderer renderer : enabledRenderers) {
                        renderer.seekTo(positionUs);
                    }
                    setState(STATE_BUFFERING);
                    handler.sendEmptyMessage(MSG_DO_SOME_WORK);
                } else if (renderers != null && !prepared) {
                    setClock(Math.max(0, seekPositionUs));
                }
            } finally {
                eventHandler.sendEmptyMessage(EVENT_SEEK_ACK);
            }
        }

        private void setSelectedTrack(int rendererIndex, int trackIndex) throws ExoPlaybackException {
            if (selectedTracks == null) {
                return;
            }
            selectedTracks[rendererIndex] = trackIndex;
            if (!prepared || state == STATE_IDLE) {
                return;
            }
            TrackRenderer renderer = renderers[rendererIndex];
            if (enabledRenderers.remove(renderer)) {
                if (renderer.getState() == TrackRenderer.STATE_STARTED) {
                    renderer.stop();
                }
                renderer.disable();
            }
            positionUs = clockPositionUs();
            maybeEnable(rendererIndex);
            updateDurationAndBuffered();
            handler.sendEmptyMessage(MSG_DO_SOME_WORK);
        }

        private void sendMessage(int messageType, Object[] payload) throws ExoPlaybackException {
            try {
                ((ExoPlayerComponent) payload[0]).handleMessage(messageType, payload[1]);
                updateClockSpeed();
                if (prepared && state != STATE_IDLE && state != STATE_ENDED) {
                    handler.sendEmptyMessage(MSG_DO_SOME_WORK);
                }
            } finally {
                synchronized (payload) {
                    payload[2] = Boolean.TRUE;
                    payload.notifyAll();
                }
            }
        }

        private void startRenderers() throws ExoPlaybackException {
            startClock();
            for (TrackRenderer renderer : enabledRenderers) {
                if (renderer.getState() == TrackRenderer.STATE_ENABLED) {
                    renderer.start();
                }
            }
        }

        private void stopRenderers() throws ExoPlaybackException {
            stopClock();
            for (TrackRenderer renderer : enabledRenderers) {
                if (renderer.getState() == TrackRenderer.STATE_STARTED) {
                    renderer.stop();
                }
            }
        }

        private void stopAndDisable() {
            handler.removeMessages(MSG_DO_SOME_WORK);
            stopClock();
            for (TrackRenderer renderer : enabledRenderers) {
                try {
                    if (renderer.getState() == TrackRenderer.STATE_STARTED) {
                        renderer.stop();
                    }
                    if (renderer.getState() == TrackRenderer.STATE_ENABLED) {
                        renderer.disable();
                    }
                } catch (ExoPlaybackException | RuntimeException e) {
                    Log.e(TAG, "Stop failed.", e);
                }
            }
            enabledRenderers.clear();
            prepared = false;
        }

        private void releaseInternal() {
            stopAndDisable();
            if (renderers != null) {
                for (TrackRenderer renderer : renderers) {
                    try {
                        if (renderer.getState() != TrackRenderer.STATE_RELEASED) {
                            renderer.release();
                        }
                    } catch (ExoPlaybackException | RuntimeException e) {
                        Log.e(TAG, "Release failed.", e);
                    }
                }
            }
            synchronized (this) {
                released = true;
                notifyAll();
            }
            thread.quit();
        }

        void release() {
            synchronized (this) {
                if (released) {
                    return;
                }
                handler.sendEmptyMessage(MSG_RELEASE);
                while (!released) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        private void scheduleWork(int intervalMs) {
            handler.removeMessages(MSG_DO_SOME_WORK);
            handler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, intervalMs);
        }

        private void setState(int state) {
            if (this.state != state) {
                this.state = state;
                eventHandler.obtainMessage(EVENT_STATE_CHANGED, state, 0).sendToTarget();
            }
        }

        /** Stops the clock at the given position. */
        private void setClock(long positionUs) {
            clockRunning = false;
            clockBaseUs = positionUs;
            this.positionUs = positionUs;
        }

        private long clockPositionUs() {
            return clockRunning
                    ? clockBaseUs + (long) ((SystemClock.elapsedRealtime() * 1000 - clockStartUs) * clockSpeed)
                    : clockBaseUs;
        }

        /** Follows the speed of the renderers (set through their playback params). */
        private void updateClockSpeed() {
            float speed = 1f;
            for (TrackRenderer renderer : enabledRenderers) {
                if (renderer.getPlaybackSpeed() != 1f) {
                    speed = renderer.getPlaybackSpeed();
                }
            }
            if (speed != clockSpeed) {
                if (clockRunning) {
                    clockBaseUs = clockPositionUs();
                    clockStartUs = SystemClock.elapsedRealtime() * 1000;
                }
                clockSpeed = speed;
            }
        }

        private void startClock() {
            if (!clockRunning) {
                clockBaseUs = positionUs;
                clockStartUs = SystemClock.elapsedRealtime() * 1000;
                clockRunning = true;
            }
        }

        private void stopClock() {
            if (clockRunning) {
                clockBaseUs = clockPositionUs();
                clockRunning = false;
            }
            positionUs = clockBaseUs;
        }
    }
}
