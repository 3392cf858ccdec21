/*
 * Keeps three listener lists (player, streaming and DRM) and fans each player event out to the
 * matching list. Registration rejects null and ignores duplicates. Because the lists are
 * CopyOnWriteArrayLists, listeners can be added or removed while a dispatch loop is iterating.
 * Error, state, seek, video-size and seek-range events reach listeners synchronously on the
 * calling thread. Position, display, format, download and license events are posted to mainHandler
 * and delivered later on its thread. Several fire methods also record the latest value as a
 * Crashlog entry before dispatching.
 */
package com.branovex.android.player;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.analytics.Crashlog;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer.chunk.Format;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerListeners {

    private static final String TAG = PlayerListeners.class.getSimpleName();
    /**
     * All posted dispatches run on this handler's thread, so posted events reach listeners only
     * once that thread processes them.
     */
    private final Handler mainHandler;
    @NonNull
    private final List<PlayerListener> playerListeners;
    @NonNull
    private final List<StreamingEventListener> streamingEventListeners;
    private final List<DrmEventListener> drmEventListeners;

    PlayerListeners(final Handler mainHandler) {
        this.mainHandler = mainHandler;
        // Copy-on-write lists iterate over a snapshot, so a listener that removes itself inside a
        // callback does not disturb the loop; each add or remove copies the backing array instead.
        this.playerListeners = new CopyOnWriteArrayList<>();
        this.streamingEventListeners = new CopyOnWriteArrayList<>();
        this.drmEventListeners = new CopyOnWriteArrayList<>();
    }


    /**
     * Adding a listener already registered (by equals) is a no-op, so each listener is called once
     * per event.
     */
    void addListener(@NonNull DrmEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!drmEventListeners.contains(listener)) {
            drmEventListeners.add(listener);
        }
    }

    /**
     * Adds {@link PlayerListener} for observation.
     * 
     * @param listener
     *            to add
     */
    void addListener(@NonNull PlayerListener listener) {
        // Same null and duplicate rules as the DRM overload.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    /**
     * Removes previously added listener.
     * 
     * @param listener
     *            to remove
     */
    void removeListener(@NonNull DrmEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // Removing a listener that was never added does nothing.
        drmEventListeners.remove(listener);
    }

    /**
     * Removes previously added listener.
     * 
     * @param listener
     *            to remove
     */
    void removeListener(@NonNull PlayerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        playerListeners.remove(listener);
    }

    /**
     * Adds {@link StreamingEventListener} for observation.
     *
     * @param listener
     *            to add
     */
    void addListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!streamingEventListeners.contains(listener)) {
            streamingEventListeners.add(listener);
        }
    }

    /**
     * Removes previously added listener.
     *
     * @param listener
     *            to remove
     */
    void removeListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        streamingEventListeners.remove(listener);
    }

    /**
     * Logs and reports the error and delegates it to all registered
     * {@link PlayerListener}s.
     * 
     * @param error
     *            {@link BranovexPlayerException} holding user readable error message and
     *            initial cause exception, which might be null.
     */
    public void fireError(@NonNull final BranovexPlayerException error) {
        // Logging and crash reporting happen even when no listener is registered. A null error
        // skips both steps and is only warned about when listeners exist.
        if (error != null) {
            error.log();
            Crashlog.report(error);
        }

        if (!playerListeners.isEmpty()) {
            if (error != null) {
                for (PlayerListener listener : playerListeners) {
                    listener.onError(error);
                }
            } else {
                Log.w(TAG, "Unable to delegate NULL error");
            }
        }
    }

    /**
     * Runs on the caller's thread, so every listener has seen the new state before this method
     * returns.
     */
    void fireStateChanged(@NonNull final PlayerController.State state) {
        if (!playerListeners.isEmpty()) {
            for (PlayerListener listener : playerListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    void fireSeekTo(final long newPosition) {
        if (!playerListeners.isEmpty()) {
            for (PlayerListener listener : playerListeners) {
                listener.onSeekTo(newPosition);
            }
        }
    }

    void fireVideoSizeChanged(final int width, final int height, final float pixelWidthHeightRatio) {
        // Records the size as width 'x' height, e.g. 1280 and 720 give '1280x720', whether or not
        // anyone listens.
        Crashlog.set("CL-Playback-Video", width+"x"+height);
        if (!playerListeners.isEmpty()) {
            for (PlayerListener listener : playerListeners) {
                listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
            }
        }
    }

    void fireSeekRangeChanged(final long currentTimeMs, final long seekTimeMs) {
        if (!playerListeners.isEmpty()) {
            for (PlayerListener listener : playerListeners) {
                listener.onSeekRangeChanged(currentTimeMs, seekTimeMs);
            }
        }
    }

    /**
     * Each call posts its own runnable, so listeners receive positions in posting order on the
     * handler's thread.
     */
    void firePlaybackPositionChanged(final long playbackPositionMs) {
        Crashlog.set("CL-Playback-PositionMS", playbackPositionMs);
        if (!playerListeners.isEmpty()) {
            // The emptiness check happens now, but the list is iterated when the runnable runs. A
            // listener added in between therefore receives the event, and one removed in between
            // does not.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener listener : playerListeners) {
                        listener.onPlaybackPositionChanged(playbackPositionMs);
                    }
                }
            });
        }
    }

    /**
     * displayInfo and canPlay are captured at call time and delivered unchanged by the posted
     * runnable.
     */
    void fireDisplayChanged(final DisplayInfo displayInfo, final boolean canPlay) {
        if (!playerListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener listener : playerListeners) {
                        listener.onDisplayChanged(displayInfo, canPlay);
                    }
                }
            });
        }
    }

    /**
     * format must be non-null, because its bitrate is read for the Crashlog entry before the
     * listener check; videoTrackQuality may be null and is forwarded as is.
     */
    void fireVideoFormatChanged(@NonNull final Format format, final int trigger,
                                final long mediaTimeMs, @Nullable final VideoTrackQuality videoTrackQuality) {
        Crashlog.set("CL-Playback-Video-Bitrate", format.bitrate);
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onVideoFormatChange(format, trigger, mediaTimeMs, videoTrackQuality);
                    }
                }
            });
        }
    }

    /**
     * Mirrors the video variant for audio, recording the audio bitrate before posting.
     */
    void fireAudioFormatChanged(@NonNull final Format format, final int trigger, final long mediaTimeMs) {
        Crashlog.set("CL-Playback-Audio-Bitrate", format.bitrate);
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onAudioFormatChange(format, trigger, mediaTimeMs);
                    }
                }
            });
        }
    }

    /**
     * Only forwards the values to streaming listeners; download events record no Crashlog entry.
     */
    void fireDownloadCompleted(final int sourceId, final long length, final int type, final int trigger,
                               final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                               final long elapsedRealtimeMs, final long loadDurationMs) {
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onLoadCompleted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
                    }
                }
            });
        }
    }

    void fireDownloadStarted(final int sourceId, final long length, final int type, final int trigger,
                             final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs) {
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
                    }
                }
            });
        }
    }

    void fireDownloadCanceled(final int sourceId, final long length) {
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onLoadCanceled(sourceId, length);
                    }
                }
            });
        }
    }

    /**
     * Like the download events, this posts only if a streaming listener is registered at call
     * time.
     */
    void fireUpstreamDiscarded(final int sourceId, final long mediaStartTimeMs, final long mediaEndTimeMs) {
        if (!streamingEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingEventListener listener : streamingEventListeners) {
                        listener.onUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
                    }
                }
            });
        }
    }

    /**
     * Public, unlike most fire methods here, and dispatches to DRM listeners on the handler's
     * thread.
     */
    public void fireLicenseKeysLoaded() {
        if (!drmEventListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (DrmEventListener listener : drmEventListeners) {
                        listener.onLicenseKeysLoaded();
                    }
                }
            });
        }
    }

    /**
     * Empties the player and streaming lists; DRM listeners stay registered.
     */
    void clear() {
        playerListeners.clear();
        streamingEventListeners.clear();
    }

}
