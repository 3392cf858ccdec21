/*
 * Plugs OMA DRM playback into the player SDK. register() adds a track renderer plugin, the Drm.Oma
 * scheme and an Oma User-Agent entry. Each Builder from create() decides which audio and video
 * tracks it takes, lazily creates one OmaDrmSessionManager from a DrmTodayConfiguration, and
 * passes that same manager to the OMA video and audio renderers it builds. allowClearPlayback
 * decides whether tracks without any DRM configuration are accepted.
 */
package com.branovex.sdk.oma;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.AudioCapabilitiesManager;
import com.branovex.android.player.AudioTrackListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.VideoTrackListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.util.Map;

/**
 * Registers OMA playback with the SDK: a track renderer plugin, Drm.Oma and a User-Agent entry.
 */
public class OmaPlugin extends Plugin {
    private static final String TAG = OmaPlugin.class.getSimpleName();
    /**
     * When true, tracks with no DRM configuration are accepted too; the no-argument constructor
     * leaves it false.
     */
    private final boolean allowClearPlayback;

    public OmaPlugin() {
        this(false);
    }

    public OmaPlugin(boolean allowClearPlayback) {
        this.allowClearPlayback = allowClearPlayback;
    }

    @Override
    protected void register() {
        PlayerSDK.register(new OmaTrackRendererPlugin());
        PlayerSDK.register(Drm.Oma);
        UserAgent.register("Oma", "Production");

        Log.i(TAG, "Registered OMA Plugin version 3.1.1 with keys for: Production");
    }

    private class OmaTrackRendererPlugin implements TrackRendererPlugin {
        @Override
        public TrackRendererBuilder create() {
            return new Builder();
        }

        class Builder implements TrackRendererPlugin.TrackRendererBuilder {

            private OmaDrmSessionManager drmSessionManager;

            @Override
            public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
                // Only Audio and Video can be supported. With a configuration, the track's own DRM
                // field must be Drm.Oma, audioDrm for audio and drm for video; a configuration
                // with drm Oma and audioDrm set to another scheme gives true for video and false
                // for audio. Without one, the answer is allowClearPlayback.
                boolean isSupported = false;
                if (type == Type.Audio || type == Type.Video) {
                    isSupported = true;
                    if (drmConfiguration != null) {
                        if (type == Type.Audio) {
                            isSupported = drmConfiguration.audioDrm == Drm.Oma;
                        } else {
                            isSupported = drmConfiguration.drm == Drm.Oma;
                        }
                    } else {
                        isSupported = allowClearPlayback;
                    }
                }
                return isSupported;
            }

            @Nullable
            @Override
            public TrackRendererPlugin.TrackRendererContainer createRenderer(
                    @NonNull TrackRendererPlugin.Type type, @NonNull SampleSource[] sampleSources,
                    @NonNull PlayerController playerController, @Nullable final TrackRendererPlugin.InitDataProvider initDataProvider,
                    @Nullable DrmConfiguration configuration, @Nullable Map<String, Object> extraConfiguration) throws BranovexPlayerException {
                // One session manager per Builder: the first DrmTodayConfiguration creates it and
                // later calls reuse it, so the audio and video renderers built here share one
                // licence session. Any other configuration, or none, leaves it null and the
                // renderers get no manager.
                if (drmSessionManager == null) {
                    if (configuration != null && configuration instanceof DrmTodayConfiguration) {
                        drmSessionManager = new OmaDrmSessionManager((DrmTodayConfiguration)configuration, playerController);
                    }
                }
                TrackRendererPlugin.TrackRendererContainer rendererContainer = null;
                switch (type) {
                    case Video:
                        // Only the first sample source is used. playClearSamplesWithoutKeys is
                        // passed as true when there is no configuration, else taken from the
                        // configuration.
                        final TrackRenderer videoRenderer = new OmaMediaVideoTrackRenderer(playerController.getContext(), sampleSources[0], MediaCodecSelector.DEFAULT,
                                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                drmSessionManager,
                                configuration == null || configuration.playClearSamplesWithoutKeys, playerController.getMainHandler(),
                                new VideoTrackListener(playerController.getPlayerListeners()), 50);

                        rendererContainer = new TrackRendererPlugin.TrackRendererContainer(videoRenderer, null, initDataProvider);
                        break;

                    case Audio:
                        final TrackRenderer audioRenderer = new OmaMediaAudioTrackRenderer(sampleSources[0],
                                MediaCodecSelector.DEFAULT, drmSessionManager, configuration == null
                                || configuration.playClearSamplesWithoutKeys, playerController.getMainHandler(), new AudioTrackListener(playerController.getPlayerListeners()),
                                AudioCapabilitiesManager.getInstance(playerController.getContext()).getAudioCapabilities(), AudioManager.STREAM_MUSIC);

                        rendererContainer = new TrackRendererPlugin.TrackRendererContainer(audioRenderer, null, initDataProvider);
                        break;
                }
                // Types other than Video and Audio leave the container null.
                return rendererContainer;
            }
        }
    }
}
