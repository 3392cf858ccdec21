/*
 * Builds MediaCodec-based audio and video renderers for the player. createRenderer first asks the
 * subclass for a DRM session manager, using the controller and the configuration. It then wraps
 * either an audio or a video renderer around the first sample source. Subclasses supply
 * createSessionManager and isTypeSupported, and they can use checkApiLevel to refuse devices that
 * are too old.
 */
package com.branovex.android.player;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.util.Map;

/**
 * Base implementation for track renderer factories
 */
abstract class MediaCodecTrackRendererBuilder implements TrackRendererPlugin.TrackRendererBuilder {

    @Override
    public @Nullable
    TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull TrackRendererPlugin.Type type, @NonNull SampleSource
            source[], @NonNull PlayerController playerController, @Nullable TrackRendererPlugin.InitDataProvider initDataProvider,
                                                              @Nullable DrmConfiguration drmConfiguration, @Nullable Map<String, Object> extraConfig) throws BranovexPlayerException {
        // Created for every requested type, including types that fall to the default branch; an
        // exception here propagates before any renderer exists.
        DrmSessionManager drmSessionManager = createSessionManager(playerController, drmConfiguration, type);

        switch (type) {
            case Audio:

                // Only source[0] is read. Clear samples play without keys when there is no DRM
                // configuration or when it allows that, and audio goes to the music stream.
                MediaCodecAudioTrackRenderer rendererAudio = new MediaCodecAudioTrackRenderer(source[0],
                        MediaCodecSelector.DEFAULT, drmSessionManager, (drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys), playerController.getMainHandler(),
                        new AudioTrackListener(playerController.getPlayerListeners()), AudioCapabilitiesManager.getInstance(playerController.getContext()).getAudioCapabilities(),
                        AudioManager.STREAM_MUSIC);
                // The container receives initDataProvider unchanged, with null in its second
                // argument.
                return new TrackRendererPlugin.TrackRendererContainer(rendererAudio, null, initDataProvider);

            case Video:
                // This also uses only source[0], scales video to fit the surface, and reports
                // events through VideoTrackListener on the main handler.
                MediaCodecVideoTrackRenderer rendererVideo = new ExtendedMediaCodecVideoTrackRenderer(playerController.getContext(), source[0], MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, drmSessionManager,
                        drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys, playerController.getMainHandler(), new VideoTrackListener(playerController.getPlayerListeners()),
                        50);
                return new TrackRendererPlugin.TrackRendererContainer(rendererVideo, null, initDataProvider);

            default:
                // Subtitle and any other type get null here, so text renderers have to be built by
                // a subclass override or another builder.
                return null;
        }

    }

    /**
     * For example, with an expected level of 18 on an API 16 device this throws "Expected Android
     * API 18 but found 16".
     */
    protected void checkApiLevel(int expectedMinimumApi) throws BranovexPlayerException {
        if (Build.VERSION.SDK_INT < expectedMinimumApi) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_API_MISMATCH,
                                              "Expected Android API " + expectedMinimumApi + " but found " + Build.VERSION.SDK_INT, null);

        }
    }

    /**
     * Called once per createRenderer, with the requested type, before the switch picks a renderer.
     */
    protected abstract DrmSessionManager createSessionManager(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration, TrackRendererPlugin.Type
            type) throws BranovexPlayerException;

    @Override
    public abstract boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration);
}
