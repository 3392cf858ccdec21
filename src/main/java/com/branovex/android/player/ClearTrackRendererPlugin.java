/*
 * Builds ExoPlayer renderers for unencrypted audio and video. create() returns a builder that
 * first reports whether a type and DRM configuration can be handled, then creates a renderer
 * wrapped in a container. The renderer is fed by the first sample source and wired to the
 * controller's context, main handler and listener set. Types other than audio and video yield no
 * renderer.
 */
package com.branovex.android.player;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.SampleSource;

import java.util.Map;

public class ClearTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    public TrackRendererBuilder create() {
        return new Builder();
    }

    class Builder implements TrackRendererBuilder {
        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration configuration) {
            // Any non-null DRM configuration is rejected, so protected content must go to a
            // different plugin.
            return (type == Type.Audio || type == Type.Video) && configuration == null;
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull SampleSource[] sources, @NonNull final PlayerController playerController, @Nullable InitDataProvider initDataProvider, @Nullable DrmConfiguration drmConfiguration, @Nullable Map<String, Object> extraConfiguration) {
            // Stays null for any type the switch does not handle, which is why the method is
            // marked Nullable.
            TrackRendererPlugin.TrackRendererContainer trackRendererContainer = null;
            switch (type) {
                case Video:
                    // Only sources[0] is used, so the array must hold at least one source. The
                    // video renderer gets no DRM session manager and reports through a
                    // VideoTrackListener on the main handler.
                    trackRendererContainer = new TrackRendererPlugin.TrackRendererContainer(new ExtendedMediaCodecVideoTrackRenderer(playerController.getContext(),
                            sources[0],
                            MediaCodecSelector.DEFAULT,
                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                            null,
                            true,
                            playerController.getMainHandler(),
                            new VideoTrackListener(playerController.getPlayerListeners()),
                            50), null, initDataProvider);
                    break;

                case Audio:
                    // Uses no DRM session manager, plays on the music stream, and reads audio
                    // capabilities from the shared manager for the controller's context.
                    trackRendererContainer = new TrackRendererPlugin.TrackRendererContainer(new MediaCodecAudioTrackRenderer(sources[0], MediaCodecSelector.DEFAULT, null, true, playerController.getMainHandler(),
                            new AudioTrackListener(playerController.getPlayerListeners()), AudioCapabilitiesManager.getInstance(playerController.getContext()).getAudioCapabilities(), AudioManager.STREAM_MUSIC), null, initDataProvider);
                    break;
            }
            return trackRendererContainer;
        }
    }
}
