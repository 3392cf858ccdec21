package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.branovex.analytics.Analytics;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.SecurityLevel;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.player.TrackRendererPlugin.TrackRendererContainer;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.subtitles.ExoSubtitlesStyleObserver;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.KeysExpiredException;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerController {

    /**
     * The video renderer plugin index
     * @see ExoPlayer#setSelectedTrack(int, int)
     */
    public final static int VIDEO_RENDERER = 0;
    /**
     * The audio renderer plugin index
     * @see ExoPlayer#setSelectedTrack(int, int)
     */
    public final static int AUDIO_RENDERER = 1;
    /**
     * The text renderer plugin index
     * @see ExoPlayer#setSelectedTrack(int, int)
     */
    public final static int TEXT_RENDERER = 2;
    /**
     * The internal position renderer plugin index.
     */
    public final static int POSITION_RENDERER = 3;
    public final static int RENDERER_COUNT = 4;
    private static final String TAG = "PlayerController";
    private final Context context;
    private final PlayerListeners playerListeners;
    private final List<DrmLicenseManager> drmSessionManagers;
    private DataSourceFactory dataSourceFactory;
    private boolean backgrounded;
    private int videoTrackToRestoreWhenBackgrounded;
    private Handler mainHandler;
    private ChunkEventListener chunkEventListener;
    @NonNull
    private PlayerModel playerModel;
    @Nullable
    private PlaybackState playbackState;

    private ExoPlayer player;
    @NonNull
    private VideoQualitySelector formatEvaluator;

    private State lastReportedState = State.Idle;

    private TrackRenderer[] renderer;

    private SubtitlesStyle subtitlesStyle;

    private SubtitlesStyleObserver subtitlesStyleObserver;

    private KeyStore keyStore;

    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;

    /**
     * The volume is stored so it can be re-applied to the audio renderer once the player is prepared again.
     */
    private float volume = 1.0f;

    private int secondaryDisplay = 1;

    private Bundle secondaryDisplayPlaybackState;

    private boolean loopingEnabled;

    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    private IPlayerView playerView;

    /**
     * If a surface hasn't pushed to the {@link ExoPlayer} yet it is stored here
     * until the setSurface() method is called again.
     */
    private Surface pushSurface;

    public PlayerController(@NonNull final Context context) {
        // The application context is kept so the controller does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Listener callbacks are dispatched through the main-thread handler.
        playerListeners = new PlayerListeners(getMainHandler());
        formatEvaluator = new VideoQualitySelector();
        playerModel = new PlayerModel();
        setKeyStore(PlayerSDK.DEFAULT_KEY_STORE);
        this.secondaryDisplay = PlayerSDK.SECONDARY_DISPLAY;
        this.drmSessionManagers = new ArrayList<>();
    }

    public void addPlayerListener(@NonNull final PlayerListener listener) {
        playerListeners.addListener(listener);
    }

    public void removePlayerListener(@NonNull final PlayerListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds the provided {@link DrmEventListener} to the player controller.
     *
     * @param listener The listener which should be registered for player DRM events.
     */
    public void addDrmEventListener(@NonNull final DrmEventListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes the provided {@link DrmEventListener} from the player controller if it was added correctly.
     *
     * @param listener The listener which should be removed from player DRM events.
     */
    public void removeDrmEventListener(@NonNull final DrmEventListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds the provided {@link StreamingEventListener} to the player controller.
     *
     * @param listener The listener which should be registered for player Streaming events.
     */
    public void addStreamingEventListener(@NonNull final StreamingEventListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes the provided {@link StreamingEventListener} from the player controller if it was added correctly.
     *
     * @param listener The listener which should be removed from player Streaming events.
     */
    @SuppressWarnings("WeakerAccess")
    public void removeStreamingEventListener(@NonNull final StreamingEventListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Returns the secondary display configuration.
     *
     * @see #setSecondaryDisplay(int)
     */
    public int getSecondaryDisplay() {
        return secondaryDisplay;
    }

    /**
     * Sets which secondary displays playback is permitted on. If the current display is not permitted,
     * playback is stopped and an error is reported.
     *
     * @param secondaryDisplay The secondary display configuration.
     */
    public void setSecondaryDisplay(final int secondaryDisplay) {
        this.secondaryDisplay = secondaryDisplay;
    }

    /**
     * Returns a data source factory to create data sources used to fetch media and meta data.
     * @return The used data source factory.
     */
    @NonNull
    public DataSourceFactory getDataSourceFactory() {
        if (dataSourceFactory == null) {
            dataSourceFactory = new DefaultDataSourceFactory();
        }

        return dataSourceFactory;
    }

    /**
     * Allows the set the data source factory for fetching the media and meta data.
     * @param dataSourceFactory Factory used to create data sources used to fetch media and meta data.
     */
    public void setDataSourceFactory(final DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * When backgrounded, the player controller will switch off the video track in order to save resources. This should always be used when the app/activity is not visible to the user.
     *
     * @return true, if the current player is backgrounded
     */
    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * When backgrounded, the player controller will switch off the video track in order to save resources. This should always be used when the app/activity is not visible to the user.
     * <p/>
     * When leaving the background, the previous video track is restored and the seek range and state are reported again on the main thread.
     *
     * @param backgrounded A flag indicating if the player is backgrounded
     */
    public void setBackgrounded(final boolean backgrounded) {
        // With no player the call is ignored and the flag stays unchanged, so backgrounding before
        // preparation has no effect.
        if (this.backgrounded != backgrounded && player != null) {
            this.backgrounded = backgrounded;
            if (backgrounded) {
                // The selected video track is remembered and video is disabled with -1. The
                // surface is also detached so the view can be destroyed while in the background.
                videoTrackToRestoreWhenBackgrounded = player.getSelectedTrack(VIDEO_RENDERER);
                player.setSelectedTrack(VIDEO_RENDERER, ExoPlayer.TRACK_DISABLED);
                setSurface(null);
            } else {
                player.setSelectedTrack(VIDEO_RENDERER, videoTrackToRestoreWhenBackgrounded);
                // The seek range and state are reported again on the main thread for listeners
                // that were inactive while backgrounded. The range is reported only if it is
                // known, meaning a start of 0 or more and an end above 0.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        long[] bounds = getChunkEventListener().getBounds();
                        if (bounds[0] >= 0 && bounds[1] > 0) {
                            playerListeners.fireSeekRangeChanged(bounds[0], bounds[1]);
                        }
                        playerListeners.fireStateChanged(lastReportedState);
                    }
                });
            }
        }
    }

    public Handler getMainHandler() {
        // Created lazily. destroy() nulls it, so a later call creates a new one.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public long getPosition() {
        long position = 0;
        if (player == null) {
            if (playbackState != null) {
                position = playbackState.positionUs;
            }
        } else {
            // ExoPlayer reports milliseconds, and this controller works in microseconds. For
            // example, 1500 ms becomes 1,500,000 µs. A negative, unknown position reads as 0.
            // Without a player, the position saved in the playback state is returned.
            long currentPosition = player.getCurrentPosition() * 1000;
            if (currentPosition >= 0) {
                position = currentPosition;
            }
        }

        return position;
    }

    public void setPosition(final long posUs) {
        if (player != null) {
            Log.i(TAG, "Seek to position " + posUs);
            // Microseconds are truncated to milliseconds, so 1,999 µs seeks to 1 ms.
            player.seekTo(posUs / 1000);
            playerListeners.fireSeekTo(posUs);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setSpeed(float speed) {
        // Zero and negative speeds are rejected even where the call would otherwise do nothing,
        // such as below API 23 or without a player.
        if (speed <= 0f) {
            throw new IllegalArgumentException("Playback speed <= 0 not supported!");
        }

        // The renderers arrive after the player is created; until then there is nothing to tell.
        if (player != null && renderer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams param = new PlaybackParams();
            param.setSpeed(speed);
            param.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
            player.sendMessage(renderer[AUDIO_RENDERER], MediaCodecAudioTrackRenderer.MSG_SET_PLAYBACK_PARAMS, param);
            // Mute the audio when playing faster than normal speed.
            player.sendMessage(renderer[AUDIO_RENDERER], MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, speed > 1.0f ? 0f : volume);
        }
    }

    /**
     * Add an external subtitle. It will take some time (a few hundred ms) until it becomes visible in your player.
     *
     * @param url      The URL to the subtitle must not be null.
     * @param mimeType The mime type for the subtitle source file must not be null.
     * @see MimeTypes#APPLICATION_SUBRIP
     * @see MimeTypes#TEXT_SSA
     * @see MimeTypes#TEXT_TTML
     * @see MimeTypes#TEXT_VTT
     */
    public void addSubtitleTrack(@NonNull final String url, @NonNull final String mimeType, @Nullable final String language, @Nullable String name) {
        final SubtitleTrack subtitleTrack = new SubtitleTrack();
        subtitleTrack.setUrl(url);
        subtitleTrack.setMimeType(mimeType);
        subtitleTrack.setLanguage(language);
        subtitleTrack.setName(name);
        playerModel.addSubtitleTrack(subtitleTrack);
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    /**
     * The returned track represents the current selected subtitle.
     *
     * @return the current subtitle or null if it was not set or is undefined.
     */
    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        SubtitleTrack result = null;
        if (player != null) {
            int trackIndex = player.getSelectedTrack(TEXT_RENDERER);
            if (trackIndex >= 0) {
                result = playerModel.getSubtitleTrack(trackIndex);
            }
        }

        return result;
    }

    /**
     * Sets a subtitle as current subtitle, or disables subtitles if null is passed.
     *
     * @param subtitleTrack the subtitle to select
     */
    public void setSubtitleTrack(@Nullable final SubtitleTrack subtitleTrack) {
        if (subtitleTrack == null) {
            // This requires an existing player. -1 disables the text renderer.
            player.setSelectedTrack(TEXT_RENDERER, ExoPlayer.TRACK_DISABLED);
        }else {
            player.setSelectedTrack(TEXT_RENDERER, subtitleTrack.getTrackIndex());
        }
    }

    /**
     * Sets the styling information for the next subtitle cues. The styling is re-applied when the player is prepared again.
     * @param subtitlesStyle The new subtitle styling information.
     */
    public void setSubtitlesStyle(@Nullable final SubtitlesStyle subtitlesStyle) {
        this.subtitlesStyle = subtitlesStyle;
        if (subtitlesStyleObserver != null) {
            subtitlesStyleObserver.onStyleChange(subtitlesStyle);
        }
    }

    /**
     * Returns the current selected audio track. If the result is null, than no track is currently selected.
     * @return The selected audio track or null.
     */
    @Nullable
    public AudioTrack getAudioTrack() {
        // This requires an existing player. A negative index means no audio track is selected.
        int idx = player.getSelectedTrack(AUDIO_RENDERER);
        if (idx < 0) {
            return null;
        }

        return playerModel.getAudioTrack(idx);
    }


    /**
     * Selects the given audio track. Passing null deselects the audio track.
     *
     * @param audioTrack Audio track supported/used while playback
     */
    public void setAudioTrack(@Nullable final AudioTrack audioTrack) {
        // getCurrentPosition() returns milliseconds, the same unit seekTo() takes. Seeking 1 ms
        // ahead makes the renderers reload with the new selection. This requires an existing
        // player.
        final long positionMs = player.getCurrentPosition();
        if (audioTrack == null) {
            player.setSelectedTrack(AUDIO_RENDERER, ExoPlayer.TRACK_DISABLED);
        }else {
            player.setSelectedTrack(AUDIO_RENDERER, audioTrack.getTrackIndex());
        }
        /* To force the renderers to reload we seek. */
        player.seekTo(positionMs + 1);
    }

    /**
     * Returns a list of available audio tracks. Can return an empty list if no tracks available.
     *
     * @return A list of audio tracks in this stream.
     */
    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    /**
     * The active video track.
     */
    @Nullable
    public VideoTrack getVideoTrack() {
        // This requires an existing player. A negative index means no video track is selected.
        int idx = player.getSelectedTrack(VIDEO_RENDERER);
        if (idx < 0) {
            return null;
        }

        return playerModel.getVideoTrack(idx);
    }
    /**
     * Replaces the active video track with the given one. Passing null deselects the video track.
     *
     * @param videoTrack The new desired video track.
     */
    public void setVideoTrack(@Nullable final VideoTrack videoTrack) {
        // Same unit and reason as in setAudioTrack(): a 1 ms forward seek makes the new selection
        // take effect. This requires an existing player.
        final long positionMs = player.getCurrentPosition();
        if (videoTrack == null) {
            player.setSelectedTrack(VIDEO_RENDERER, ExoPlayer.TRACK_DISABLED);
        }else {
            player.setSelectedTrack(VIDEO_RENDERER, videoTrack.getTrackIndex());
        }
        /* To force the renderers to reload we seek. */
        player.seekTo(positionMs + 1);
    }

    /**
     * Returns a list of available video tracks. Can return an empty list if no tracks available.
     *
     * @return A list of video tracks in this stream.
     */
    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    /**
     * Returns a list of possible qualities of the current track. Returns an empty list if no video track is selected.
     *
     * @return A list of qualities the current track.
     */
    public List<VideoTrackQuality> getVideoQualities() {
        final VideoTrack track = getVideoTrack();
        return track == null ? Collections.<VideoTrackQuality>emptyList() : track.getQualities();
    }

    /**
     * The currently played video quality.
     */
    @Nullable
    public VideoTrackQuality getVideoQuality() {
        return  playerModel.getCurrentVideoQuality();
    }

    public void setVideoQuality(@Nullable final VideoTrackQuality videoQuality) {
        if (videoQuality == null) {
            formatEvaluator.setFormat(-1);
        }else {
            formatEvaluator.setFormat(videoQuality.getTrackIndex());
            // Seeks 1 µs back, which truncates to the millisecond before. For example, 5,000,000
            // µs becomes 4,999,999 µs, which seeks to 4999 ms, so the new quality is selected.
            // Returning to automatic mode does not seek.
            setPosition(getPosition() - 1); // Force re-selection of the track
        }
    }

    /**
     * Sets the initial video quality for this playback instance.
     *
     * @param initialQuality The index of the quality to use.
     * @param keepQuality    A flag, indicating if the given quality should be kept.
     */
    public void setInitialVideoQuality(int initialQuality, boolean keepQuality) {
        formatEvaluator.setInitialFormat(initialQuality, keepQuality);
    }

    /**
     * Returns the current video quality mode.
     *
     * @return -2 if a quality was selected manually, -1 for automatic selection.
     */
    public int getVideoQualityMode() {
        // -2 means manual selection and -1 means automatic. saveState() relies on -2.
        return formatEvaluator.isManualSelection() ? -2 : -1;
    }

    @Nullable
    public PlaybackState getPlaybackState() {
        // The snapshot falls back to audio index 0 and subtitle index -1 when no player exists,
        // which onRenderers() reads as "default audio" and "subtitles off".
        return playbackState == null ? null : new PlaybackState(playbackState.url,
                getPosition(),
                player == null ? 0 : player.getSelectedTrack(AUDIO_RENDERER),
                player == null ? -1 : player.getSelectedTrack(TEXT_RENDERER),
                isPlaying(),
                playbackState.drmTodayConfiguration,
                playbackState.format,
                getVolume(),
                playbackState.initialVideoQuality,
                playbackState.keepInitialVideoQuality);
    }

    /**
     * Returns the pre buffer time in microseconds.
     *
     * @return the pre buffer time in microseconds
     */
    public long getPreBufferTime() {
        return player == null ? 0 : player.getBufferedPosition() * 1000;
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public long getDuration() {
        // -1 means the duration is unknown or there is no player. Otherwise milliseconds are
        // converted to microseconds.
        long duration = -1;
        if (player != null) {
            long playerDuration = player.getDuration();
            if (playerDuration >= 0) {
                duration = 1000 * playerDuration;
            }
        }
        return duration;
    }

    /**
     * Reports the current playback volume.
     *
     * @return The current player volume, within a range from 0 - 1.0.
     */
    public float getVolume() {
        return volume;
    }

    /**
     * Sets the desired player controller volume.
     *
     * @param volume The new player volume, within a range from 0 - 1.0.
     */
    public void setVolume(final float volume) {
        this.volume = volume;
        // Until the renderers arrive, onRenderers applies the stored volume.
        if (player != null && renderer != null) {
            player.sendMessage(renderer[AUDIO_RENDERER], MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }

    @Nullable
    public String getPath() {
        return playbackState == null ? null : playbackState.url;
    }

    public State getPlayerState() {
        State result = State.Idle;

        if (player == null){
            result = State.Idle;
        }else {
            // The play flag counts only once ExoPlayer has committed it, so a pending play() in
            // the ready state still reports Pausing.
            final boolean playWhenReady = player.getPlayWhenReady() && player.isPlayWhenReadyCommitted();
            result = translateExoPlayerState(player.getPlaybackState(), playWhenReady);
        }

        return result;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public boolean isLoopingEnabled() {
        return loopingEnabled;
    }

    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    /**
     * Loads the {@link PlaybackState} and the controller settings from the bundle and opens it.
     *
     * @param bundle State bundle containing all parameters and states
     */
    public void open(@NonNull final Bundle bundle) throws Exception {
        // Query and header parameters go into the data source factory before opening, so the first
        // requests already carry them.
        loadQueryParameters(bundle);
        loadHeaderParameters(bundle);

        // Each entry must be a Bundle with a URL and a mime type. A missing one aborts the whole
        // open with a NullPointerException before any playback starts.
        final ArrayList<Parcelable> subBundleArrayList = bundle.getParcelableArrayList(SdkConsts.INTENT_SUBTITLE_BUNDLE_ARRAYLIST);
        if (subBundleArrayList != null) {
            for (Parcelable subBundleArrayEntry : subBundleArrayList) {
                Bundle subBundle = (Bundle) subBundleArrayEntry;
                final String subtitleUrl = subBundle.getString(SdkConsts.INTENT_SUBTITLE_URL);
                if (subtitleUrl == null) {

                    throw new NullPointerException("NULL subtitle URL not permitted!");

                }else {
                    final String subtitleMimeType = subBundle.getString(SdkConsts.INTENT_SUBTITLE_MIME_TYPE);
                    if (subtitleMimeType == null) {

                        throw new NullPointerException("NULL subtitle mime type not permitted!");

                    }else {
                        addSubtitleTrack(subtitleUrl,
                                subtitleMimeType,
                                subBundle.getString(SdkConsts.INTENT_SUBTITLE_LANGUAGE),
                                subBundle.getString(SdkConsts.INTENT_SUBTITLE_NAME));
                    }
                }
            }
        }

        final PlaybackState psb = PlaybackState.create(bundle);
        // Settings are applied before open(psb) so they are in effect when the player is prepared.
        // A missing key keeps the current value, except looping, which defaults to off.
        setSecondaryDisplay(bundle.getInt(SdkConsts.INTENT_SECONDARY_DISPLAY, getSecondaryDisplay()));
        setHdPlaybackEnabled(bundle.getInt(SdkConsts.INTENT_HD_CONTENT_FILTER, hdContentFilter));
        setLoopingEnabled(bundle.getBoolean(SdkConsts.INTENT_ENABLE_LOOPING, false));

        open(psb);
    }

    public void open(PlaybackState psb) {
        // A null state or empty URL is ignored without any report.
        if (psb != null && !psb.url.isEmpty()) {
            playbackState = psb;
            volume = psb.volume;
            Crashlog.set("CL-Playback-URL", psb.url);

            setInitialVideoQuality(psb.initialVideoQuality, psb.keepInitialVideoQuality);

            if (psb.drmTodayConfiguration != null) {
                Crashlog.set("CL-DRM-URL", psb.drmTodayConfiguration.url);
                Crashlog.set("CL-DRM-Offline-Id", psb.drmTodayConfiguration.offlineId);
                if (psb.drmTodayConfiguration instanceof DrmTodayConfiguration) {
                    DrmTodayConfiguration drmTodayConfiguration = (DrmTodayConfiguration) psb.drmTodayConfiguration;
                    Crashlog.set("CL-DRM-RequestID", drmTodayConfiguration.requestId);
                    Crashlog.set("CL-DRM-AssetID", drmTodayConfiguration.assetId);
                    Crashlog.set("CL-DRM-VariantID", drmTodayConfiguration.variantId);
                    Crashlog.set("CL-DRM-Type", drmTodayConfiguration.drm.toString());
                    Crashlog.set("CL-DRM-Audio-Type", drmTodayConfiguration.audioDrm.toString());
                    Crashlog.set("CL-DRM-Device-Level", drmTodayConfiguration.getSecurityLevel().toString());
                }
            }

            String path = psb.url;
            if (!path.matches("\\w+://.*")) {
                Log.i(TAG, "No protocol found in path. Prepending file://");
                path = "file://" + path;
            }
            Analytics.send(Analytics.createEvent("player_stream_open")
                    .withAttribute("path", path)
                    .withMetric("position", psb.positionUs)
            );
            Analytics.send(Analytics.createGlobalEvent().withAttribute("path", path));
            preparePlayer();
        }
    }

    /**
     * Starts the player if prepared.
     */
    public void play() {
        if (player != null) {
            Log.i(TAG, "Play");
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Tries to pause a playback immediately.
     */
    public void pause() {
        if (player != null) {
            Log.i(TAG, "Pause");
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Releases the player via {@link #release()} and clears all further references held by this controller,
     * including the registered listeners. You must not use the controller after this call.
     */
    public void destroy() {
        // release() runs first, while listeners are still registered, so the final Idle state is
        // still delivered.
        release();
        Log.i(TAG, "Destroying controller");

        dataSourceFactory = null;
        volume = 1f;
        mainHandler = null;
        if (chunkEventListener != null) {
            chunkEventListener.close();
        }
        chunkEventListener = null;
        formatEvaluator = new VideoQualitySelector();
        // The display callback is removed here but not in release(), so a released controller
        // keeps watching display changes until it is destroyed.
        DisplayHelper.removeCallback(this.context.getApplicationContext(), mediaRouterCallback);
        mediaRouterCallback = null;
        playerListeners.clear();
        pushSurface = null;
    }

    /**
     * Releases the player and the DRM sessions. The current playback state is kept, so playback can be
     * opened again afterwards. Unlike {@link #destroy()}, listeners and other controller settings are not cleared.
     */
    public void release() {
        if (player != null) {
            Log.i(TAG, "Releasing player");

            // The snapshot has to be taken before the player is released and nulled, because
            // getPlaybackState() reads the position, tracks and playing flag from the live player.
            playbackState = getPlaybackState();

            // The surface is detached while the player is still alive, so the blocking removal in
            // setSurface() actually reaches the video renderer.
            setSurface(null);

            pushSurface = null;

            player.release();
            player = null;

            renderer = null;

            subtitlesStyleObserver = null;

            playerModel = new PlayerModel();

            // Every registered DRM manager is closed and the list is emptied, so the next playback
            // registers a fresh set of sessions.
            if (drmSessionManagers.size() > 0) {
                for (DrmLicenseManager drmSessionManager : drmSessionManagers) {
                    drmSessionManager.close();
                }
            }
            drmSessionManagers.clear();

            // Reported last, after the player is gone, so listeners see Idle only once the
            // teardown is complete.
            maybeReportPlayerState(State.Idle);
        }
    }

    public ChunkEventListener getChunkEventListener() {
        if (chunkEventListener == null) {
            chunkEventListener = new ChunkEventListener(playerListeners);
        }
        return chunkEventListener;
    }

    @Nullable
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Sets the key store instance, handling key checking and storing the received keys sets.
     *
     * @param keyStore Key store instance to use.
     */
    public void setKeyStore(@Nullable KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Checks whether HD playback is enabled for the current playback state and its DRM security level.
     *
     * @return true, if the filter {@link #hdContentFilter} allows HD playback, false otherwise.
     */
    public boolean isHdPlaybackEnabled() {
        boolean result = false;
        if (playbackState != null) {
            // Bit 0x20 blocks HD outright. Otherwise bit 2 allows it for clear content, and bits
            // 0x10, 8 and 4 allow it for the software, root-of-trust and secure-media-path levels.
            // For example, 0x12 allows clear content and software DRM, while 0x32 allows nothing.
            // Without a playback state the result is always false.
            if ((hdContentFilter & 0x20) <= 0) {
                // HD allowed.
                if (playbackState.drmTodayConfiguration == null) {
                    if ((hdContentFilter & 2) > 0) {
                        result = true;
                    }
                }else {
                    SecurityLevel securityLevel = playbackState.drmTodayConfiguration.getSecurityLevel();
                    // Check if the current content is allowed to access.
                    if (securityLevel == SecurityLevel.SOFTWARE && (hdContentFilter & 0x10) > 0) {
                        result = true;
                    }else if (securityLevel == SecurityLevel.ROOT_OF_TRUST && (hdContentFilter & 8) > 0) {
                        result = true;
                    }else if (securityLevel == SecurityLevel.SECURE_MEDIA_PATH && (hdContentFilter & 4) > 0) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the HD content filter.
     *
     * @param hdContentFilter The filter flags.
     * @see #hdContentFilter
     * @see #isHdPlaybackEnabled()
     */
    public void setHdPlaybackEnabled(final int hdContentFilter) {
        this.hdContentFilter = hdContentFilter;
    }

    /**
     * Takes the playback state and saves it to the bundle.
     *
     * @param psb The bundle which should receive the playback state information.
     * @return true, if a playback state was available, false otherwise.
     */
    public boolean saveState(@NonNull final Bundle psb) {
        boolean result = false;
        final PlaybackState playbackState = this.getPlaybackState();
        if (playbackState != null) {
            playbackState.save(psb);
            result = true;

            psb.putInt(SdkConsts.INTENT_HD_CONTENT_FILTER, hdContentFilter);
            psb.putInt(SdkConsts.INTENT_SECONDARY_DISPLAY, secondaryDisplay);
            psb.putBoolean(SdkConsts.INTENT_ENABLE_LOOPING, isLoopingEnabled());

            DataSourceFactory dataSourceFactory = this.getDataSourceFactory();
            final Map<String, String> queryParameter = dataSourceFactory.getQueryParameter();
            // Empty parameter maps add no bundle, which open() reads as "no parameters".
            if (queryParameter.size() > 0) {
                Bundle queryParameterBundle = new Bundle();
                for (Map.Entry<String, String> queryParameterEntry : queryParameter.entrySet()) {
                    queryParameterBundle.putString(queryParameterEntry.getKey(), queryParameterEntry.getValue());
                }
                psb.putBundle(SdkConsts.INTENT_QUERY_PARAMS_BUNDLE, queryParameterBundle);
            }

            final Map<String, String> headerParameter = dataSourceFactory.getHeaderParameter();
            if (headerParameter.size() > 0) {
                Bundle headerParameterBundle = new Bundle();
                for (Map.Entry<String, String> headerParameterEntry : headerParameter.entrySet()) {
                    headerParameterBundle.putString(headerParameterEntry.getKey(), headerParameterEntry.getValue());
                }
                psb.putBundle(SdkConsts.INTENT_HEADER_PARAMS_BUNDLE, headerParameterBundle);
            }

            // Only side-loaded subtitles are saved, because tracks from the stream reappear when
            // the stream is loaded again.
            final List<SubtitleTrack> subtitleTracks = playerModel.getSideloadedSubtitleTracks();
            if (subtitleTracks.size() > 0) {
                final ArrayList<Bundle> subtitleBundleList = new ArrayList<>();
                for (SubtitleTrack subtitleTrack : subtitleTracks) {
                    Bundle subtitleBundle = new Bundle();
                    subtitleBundle.putString(SdkConsts.INTENT_SUBTITLE_URL, subtitleTrack.getUrl());
                    subtitleBundle.putString(SdkConsts.INTENT_SUBTITLE_MIME_TYPE, subtitleTrack.getMimeType());
                    subtitleBundle.putString(SdkConsts.INTENT_SUBTITLE_LANGUAGE, subtitleTrack.getLanguage());
                    subtitleBundle.putString(SdkConsts.INTENT_SUBTITLE_NAME, subtitleTrack.getName());
                    subtitleBundleList.add(subtitleBundle);
                }
                psb.putParcelableArrayList(SdkConsts.INTENT_SUBTITLE_BUNDLE_ARRAYLIST, subtitleBundleList);
            }
            VideoTrackQuality videoQuality = getVideoQuality();
            // A manually chosen quality is saved as the initial quality with keep set, so a
            // restored playback stays on it. Automatic mode saves nothing.
            if (getVideoQualityMode() == -2 && videoQuality != null) {
                psb.putInt(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY, videoQuality.getTrackIndex());
                psb.putBoolean(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY_KEEP, true);
            }
         }

        return result;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public PlayerListeners getPlayerListeners() {
        return playerListeners;
    }

    public void setSurface(@Nullable Surface surface) {
        // Without a player or video renderer the surface is parked in pushSurface. It is cleared
        // once it has been handed over.
        TrackRenderer trackRenderer = renderer == null ? null : renderer[VIDEO_RENDERER];
        if (player == null || trackRenderer == null) {
            pushSurface = surface;
        } else {
            if (surface == null) {
                Log.d(TAG, "Removing surface view from player");
                // Removal blocks until the renderer has processed the message, so the caller can
                // rely on the renderer no longer using the old surface. Setting a surface is sent
                // asynchronously.
                player.blockingSendMessage(
                        trackRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            } else {
                Log.d(TAG, "Pushing surface view to player");
                player.sendMessage(trackRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
            pushSurface = null;
        }
    }

    /**
     * Checks whether the given codec is supported or not, based on a list of unsupported codecs.
     *
     * @param codec MIME type of the codec to be checked.
     * @return true, if the codec is supported, false otherwise.
     * @see Codecs#UNSUPPORTED_AUDIO_CODECS
     */
    public static boolean isSupportedAudioCodec(final String codec) {
        // A null codec counts as supported. Only codecs on the unsupported list are rejected.
        return codec == null || !Codecs.UNSUPPORTED_AUDIO_CODECS.contains(codec);
    }

    /**
     * Adds a manager instance to the list of current instances to close them accordingly when the player controller is released.
     *
     * @param drmSessionManager The instance to register for lifecycle management.
     */
    public void registerDrmSession(DrmLicenseManager drmSessionManager) {
        // Duplicates are skipped so a manager is not loaded or closed twice.
        if (!this.drmSessionManagers.contains(drmSessionManager)) {
            this.drmSessionManagers.add(drmSessionManager);
        }
    }

    @NonNull
    Looper getPlaybackLooper() {
        // Falls back to the main looper when no player exists yet.
        return player == null ? Looper.getMainLooper() : player.getPlaybackLooper();
    }

    /**
     * Load query parameters from the bundle into the data source factory.
     *
     * @param psb The bundle to load the query parameter list from
     */
    @SuppressWarnings("WeakerAccess")
    void loadQueryParameters(@NonNull final Bundle psb) {
        final Bundle queryParameter = psb.getBundle(SdkConsts.INTENT_QUERY_PARAMS_BUNDLE);
        DataSourceFactory dataSourceFactory = this.getDataSourceFactory();
        if (queryParameter != null) {
            final Set<String> queryParameterKeySet = queryParameter.keySet();
            for (String qpKey : queryParameterKeySet) {
                // A value that is not a String is added as null.
                String qpValue = queryParameter.getString(qpKey, null);
                dataSourceFactory.addQueryParameter(qpKey, qpValue);
            }
        }
    }

    /**
     * Load header parameters from the bundle into the data source factory.
     *
     * @param psb The bundle to load the header parameter list from
     */
    @SuppressWarnings("WeakerAccess")
    void loadHeaderParameters(@NonNull final Bundle psb) {
        final Bundle headerParameter = psb.getBundle(SdkConsts.INTENT_HEADER_PARAMS_BUNDLE);
        DataSourceFactory dataSourceFactory = this.getDataSourceFactory();
        if (headerParameter != null) {
            final Set<String> headerParameterKeySet = headerParameter.keySet();
            for (String hpKey : headerParameterKeySet) {
                String headerValue = headerParameter.getString(hpKey, null);
                dataSourceFactory.addHeaderParameter(hpKey, headerValue);
            }
        }
    }

    /**
     * Runs after the asynchronous plugin load finishes. If release() ran in the meantime the
     * player is already null, so the renderers are dropped rather than attached to a disposed
     * player. The container array must hold at least RENDERER_COUNT entries, since the copy loop
     * below reads every index up to POSITION_RENDERER.
     */
    void onRenderers(final TrackRendererContainer[] trackRendererContainers, final PlayerModel playerModel) {
        if (player == null) {
            Log.w(TAG, "Ignoring preparation of already disposed player!");

        } else {
            this.playerModel = playerModel;

            /* Now the plugins should have populated their renderers etc. so we can continue setting up the media pipeline. */
            renderer = new TrackRenderer[RENDERER_COUNT];

            /** Create dummy renderers */
            for (int i = 0; i < trackRendererContainers.length; ++i) {
                // Empty slots get a DummyTrackRenderer so every index handed to prepare() holds a
                // renderer and later lookups by index never see null.
                if (trackRendererContainers[i] == null){
                    trackRendererContainers[i] = new TrackRendererContainer(new DummyTrackRenderer(), null, null);
                }
            }

            /** First the basic renderers */
            for (int i = 0; i < renderer.length; i++) {
                // This also copies the container's renderer at POSITION_RENDERER, which is then
                // replaced by the internal position renderer below.
                renderer[i] = trackRendererContainers[i].renderer;
            }
            /** Then our internal renderers */
            renderer[POSITION_RENDERER] = new PositionTrackRenderer(getPlayerListeners());

            final TrackRendererContainer textTrackRendererContainer = trackRendererContainers[TEXT_RENDERER];
            if (textTrackRendererContainer.renderer instanceof SubtitlesStyleObserver) {
                subtitlesStyleObserver = (SubtitlesStyleObserver) textTrackRendererContainer.renderer;
            }else if (textTrackRendererContainer.view != null) {
                if(textTrackRendererContainer.view instanceof SubtitleLayout){
                    subtitlesStyleObserver = new ExoSubtitlesStyleObserver((SubtitleLayout)textTrackRendererContainer.view);
                }
            }
            // A style set before this player existed had no observer to reach; applying it again
            // pushes it to the observer chosen above.
            if (subtitlesStyle != null) {
                setSubtitlesStyle(subtitlesStyle);
            }

            player.prepare(renderer);

            if (playerView != null) {
                playerView.prepareSurface();
            }

            /* We add the listeners which report back on the current player state. */
            player.addListener(new ExoPlayer.Listener() {
                public void onPlayerStateChanged(boolean isPlaying, int exoPlayerState) {
                    maybeReportPlayerState(translateExoPlayerState(exoPlayerState, isPlaying));
                    checkLoopingAfterStateChange();
                }

                public void onPlayWhenReadyCommitted() {
                    maybeReportPlayerState(null);
                }

                @Override
                public void onPlayerError(ExoPlaybackException exoPlaybackException) {
                    // DRM license errors and expired keys are reported with the underlying cause.
                    // Every other failure is reported with the whole ExoPlaybackException.
                    if (exoPlaybackException.getCause() != null) {
                        if (exoPlaybackException.getCause() instanceof DrmTodayException) {
                            playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRMTODAY_EXCEPTION, "An error occurred during license acquisition", exoPlaybackException.getCause()));
                        } else if (exoPlaybackException.getCause() instanceof KeysExpiredException) {
                            playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_KEY_EXPIRED, "The current license key expired", exoPlaybackException.getCause()));
                        } else {
                            playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_PLAYBACK_ERROR, "An error occurred during playback", exoPlaybackException));
                        }
                    } else {
                        playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_PLAYBACK_ERROR, "An error occurred during playback", exoPlaybackException));
                    }
                }
            });

            if (playerView != null) {
                for (TrackRendererContainer container : trackRendererContainers) {
                    if (container.view != null){
                        playerView.addView(container.view);
                    }
                }
            }

            // Restores the snapshot taken by release() or passed to open(): position first, then
            // audio, volume, subtitles and finally playback, so play() only starts once the tracks
            // are set.
            if (playbackState != null) {
                if (playbackState.positionUs > 0) {
                    setPosition(playbackState.positionUs);
                }

                // Index 0 is the default selection and is left alone. A negative index disables
                // audio, and an index past the end is only logged.
                if (playbackState.audioTrackIndex != 0) {
                    List<AudioTrack> audioTracks = getAudioTracks();
                    if (playbackState.audioTrackIndex < 0) {
                        setAudioTrack(null);
                    } else if (playbackState.audioTrackIndex < audioTracks.size()) {
                        setAudioTrack(audioTracks.get(playbackState.audioTrackIndex));
                    } else {
                        Log.w(TAG, "Audio track with index " + playbackState.audioTrackIndex + " not found!");
                    }
                }

                // setVolume() only reached the renderer if a player existed at that time, so any
                // value other than the default is sent again to the new audio renderer.
                if (volume != 1f) {
                    setVolume(volume);
                }

                // A negative index, which is what getPlaybackState() stores when no player
                // existed, and an index past the end both turn subtitles off.
                if (playbackState.subtitlesTrackIndex >= 0) {
                    List<SubtitleTrack> subtitleTracks = getSubtitleTracks();

                    if (playbackState.subtitlesTrackIndex < subtitleTracks.size()) {
                        setSubtitleTrack(subtitleTracks.get(playbackState.subtitlesTrackIndex));
                    } else {
                        setSubtitleTrack(null);
                        Log.w(TAG, "Subtitle track with index " + playbackState.subtitlesTrackIndex + " not found!");
                    }
                }else {
                    setSubtitleTrack(null);
                }

                if (playbackState.playing) {
                    play();
                }
            }
        }
    }

    FormatEvaluator getFormatEvaluator(DefaultBandwidthMeter bandwidthMeter) {
        // The adaptive delegate is created once and kept. Bandwidth meters passed in later calls
        // are ignored. destroy() replaces the selector, which starts this over.
        if (formatEvaluator.getDelegate() == null) {
            formatEvaluator.setDelegate(new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter));
        }
        return formatEvaluator;
    }

    public void setPlayerView(IPlayerView playerView) {
        this.playerView = playerView;
    }

    void videoFormatChange(final Format format, int trigger, final long mediaTimeMs) {
        Log.i(TAG, "Video format changed triggered: " + SdkConsts.triggerToString(trigger) + ". New format:" + format.codecs + " " + format.width + "x" + format.height + " " + format.bitrate);
        final VideoTrackQuality currentVideoTrackQuality = this.playerModel.videoTrackChanged(format);
        this.playerListeners.fireVideoFormatChanged(format, trigger, mediaTimeMs, currentVideoTrackQuality);
    }

    void audioFormatChange(final Format newFormat, int trigger, final long mediaTime) {
        Log.i(TAG, "Audio format changed triggered: " + SdkConsts.triggerToString(trigger) + ". New format:" + newFormat.codecs + " " + newFormat.language + " " + newFormat.audioSamplingRate + " " + newFormat.bitrate);
        this.playerListeners.fireAudioFormatChanged(newFormat, trigger, mediaTime);
    }

    void onDisplayInfoChanged(final DisplayInfo displayInfo) {
        Log.i(TAG, "Display information changed: " + displayInfo.toString());
        boolean displayAccepted = DisplayHelper.secondaryDisplayAllowed(displayInfo,
                this.getSecondaryDisplay(),
                this.playbackState != null ? this.playbackState.drmTodayConfiguration : null);

        if (!displayAccepted) {
            Log.w(TAG, "Secondary display not permitted");
            // The state is saved only on the first rejection. Repeated rejections keep the state
            // of the playback that was actually running. It is saved before release() so the live
            // position and tracks are captured.
            if (this.secondaryDisplayPlaybackState == null) {
                Log.d(TAG, "Saving secondary display state");
                this.secondaryDisplayPlaybackState = new Bundle();
                this.saveState(this.secondaryDisplayPlaybackState);
            }
            if (this.playerView != null) {
                this.playerView.setVisible(false);
            }
            this.pause();
            this.release();
            this.playerListeners.fireDisplayChanged(displayInfo, false);
            this.playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_SECONDARY_DISPLAY, "Secondary display not permitted", null));

        } else {
            this.playerListeners.fireDisplayChanged(displayInfo, true);
            if (playerView != null) {
                playerView.setVisible(true);
            }

            if (this.secondaryDisplayPlaybackState != null) {
                try {
                    Log.i(TAG, "Display state changed, resuming playback");
                    // The saved state is cleared only after a successful reopen, so a failed
                    // attempt is retried on the next accepted display change.
                    this.open(this.secondaryDisplayPlaybackState);
                    this.secondaryDisplayPlaybackState = null;
                } catch (Exception e) {
                    Log.e(TAG, "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }

    void fetchLicenses(DrmInitData video, DrmInitData audio) throws BranovexPlayerException {
        // At least one of video or audio init data is required. The first manager that fails
        // aborts the loop, so later managers are not loaded.
        if (video == null && audio == null) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "No DRM init data found!", null);
        }
        // Iterate through the list of all registered DRM managers and request their licenses.
        for (DrmLicenseManager drmSessionManager : drmSessionManagers) {
            try {
                drmSessionManager.load(video, audio);
            }catch (Exception e) {
                throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "Error while fetching licenses: " + e.getMessage(), e);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void preparePlayer() {
        // Does nothing if a player already exists, so open() during playback only replaces the
        // stored state. The first plugin that supports the format wins. If none does, no player is
        // created and no error is reported.
        if (player == null) {
            if (playbackState != null) {
                Log.d(TAG, "Initializing player backend for: " + playbackState.url);
                for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
                    if (plugin.isFormatSupported(playbackState.format, playbackState.drmTodayConfiguration)) {
                        // The player is created synchronously so that release() and onRenderers()
                        // can tell whether this load is still current.
                        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
                        final AsyncPlayerLoader asyncPlayerLoader = new AsyncPlayerLoader(plugin);
                        asyncPlayerLoader.execute();
                        return;
                    }
                }
            }else {
                Log.w(TAG, "No playback state available, unable to prepare player!");
            }
        }
    }

    /**
     * Reports an eventual playback state change.
     *
     * @param reported The currently reported state change of the player, or null to query the current state.
     */
    private void maybeReportPlayerState(State reported) {
        // A null argument means the state is read from the player. Listeners fire only on an
        // actual change, but the crash log is refreshed on every call.
        if (reported == null) {
            reported = this.getPlayerState();
        }

        if (reported != lastReportedState) {
            Log.d(TAG, "Playback state changed. Last: " + lastReportedState + " New: " + reported);
            lastReportedState = reported;
            playerListeners.fireStateChanged(reported);
        }

        Crashlog.set("CL-Playback-State", lastReportedState == null ? null : lastReportedState.toString());
    }

    private void checkLoopingAfterStateChange() {
        // Looping is a seek to the start once the end is reached. The play flag is untouched, so
        // playback continues if it was set.
        if (getPlayerState() == State.Finished && isLoopingEnabled()) {
            setPosition(0L);
        }
    }

    /**
     * Translates player state from ExoPlayer to simpler values of our player states.
     *
     * @param exoPlayerState The current state used inside the ExoPlayer.
     * @param playWhenReady  A flag indicating if the player should play once playable.
     * @return The translated state to be reported to the outside.
     */
    private static State translateExoPlayerState(final int exoPlayerState, final boolean playWhenReady) {
        State result;

        switch (exoPlayerState) {
            case ExoPlayer.STATE_IDLE:
                result = State.Idle;
                break;
            case ExoPlayer.STATE_READY:
                // Ready is split by the play flag. This is the only ExoPlayer state whose mapping
                // depends on it.
                result = playWhenReady ? State.Playing : State.Pausing;
                break;
            case ExoPlayer.STATE_ENDED:
                result = State.Finished;
                break;
            case ExoPlayer.STATE_PREPARING:
                result = State.Preparing;
                break;
            case ExoPlayer.STATE_BUFFERING:
                result = State.Buffering;
                break;
            // Unknown states are logged and reported as Idle rather than thrown.
            default: {
                Log.e(TAG, "Unknown ExoPlayer state: " + exoPlayerState);
                result = State.Idle;
            }
        }
        return result;
    }

    public enum State {
        Idle, Preparing, Buffering, Pausing, Playing, Finished
    }

    @SuppressWarnings("UnusedDeclaration")
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType{

    }

    private class AsyncPlayerLoader extends AsyncTask<Void, Void, Throwable> implements PlayerPlugin.Callback {
        private final PlayerPlugin plugin;

        public AsyncPlayerLoader(final PlayerPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // SDK initialization is awaited off the main thread. Any failure is returned as a
            // value and reported from onPostExecute on the main thread.
            try {
                PlayerSDK.waitForInitialization();
                return null;
            }catch (Throwable t) {
                return t;
            }
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            if (throwable != null) {
                playerListeners.fireError(new BranovexPlayerException(2, 8, "Error while initializing the SDK", throwable));

            }else {
                final PlayerPlugin.PlayerModelBuilder playerModelBuilder = plugin.create();
                if (playbackState == null) {
                    Log.w(TAG, "No PlaybackState available, unable to build player model!");
                } else {
                    playerModelBuilder.build(playbackState.url, PlayerController.this, playbackState.drmTodayConfiguration, this);
                    // Only add mediaRouterCallbackObject if there is none created yet, e.g. after using release()
                    if (mediaRouterCallback == null) {
                        mediaRouterCallback = DisplayHelper.createCallback(getContext().getApplicationContext(), PlayerController.this);
                        DisplayHelper.addCallback(context.getApplicationContext(), mediaRouterCallback);
                    }


                    // Reports Preparing or whatever state the new player is in right after
                    // building starts.
                    maybeReportPlayerState(null);
                }
            }
        }

        @Override
        public void onModelCreated(PlayerModel playerModel, TrackRendererContainer[] renderer) {
            onRenderers(renderer, playerModel);
        }
    }
}
