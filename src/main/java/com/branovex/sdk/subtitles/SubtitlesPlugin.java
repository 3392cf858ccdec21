/*
 * Plugs subtitle support into PlayerSDK. register() adds a track renderer plugin whose builder
 * accepts only the Subtitle track type, and installs the global subtitle preview builder. For that
 * type the builder creates a SubtitlesView for the player's context. It then wraps the view and a
 * SubtitlesTrackRenderer, driven by the player's main looper, in a TrackRendererContainer.
 */
package com.branovex.sdk.subtitles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.ExtendedDataSource;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.SampleSource;

import java.util.Map;

/**
 * Registers with the SDK the renderer for subtitle tracks and the subtitle preview builder.
 */
public class SubtitlesPlugin extends Plugin {

    @Override
    protected void register() {
        PlayerSDK.register(new SubtitlesTrackRendererPlugin());
        // Assigning this static field replaces any preview builder that was set before.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new BranovexSubtitlesPreviewBuilder();
    }

    private class SubtitlesTrackRendererPlugin implements TrackRendererPlugin {

        @Override
        public TrackRendererBuilder create() {
            return new Builder();
        }

        class Builder implements TrackRendererBuilder {

            @Override
            public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                // Only the track type decides support; the DRM configuration is not consulted.
                switch (type){
                    case Subtitle:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            @Nullable
            public TrackRendererContainer createRenderer(
                        @NonNull Type type,
                        @NonNull  SampleSource[] source,
                        @NonNull PlayerController playerController,
                        @Nullable InitDataProvider initDataProvider,
                        @Nullable DrmConfiguration drmConfiguration,
                        @Nullable Map<String, Object> extraConfiguration
                    ) throws BranovexPlayerException {
                switch (type){
                    case Subtitle:
                        SubtitlesView view = new SubtitlesView(playerController.getContext());
                        ExtendedDataSource dataSource = null;
                        // The optional "data-source" entry lets the renderer derive a base URL
                        // from the last URI loaded; without it the data source stays null and no
                        // base URL is passed to the parser.
                        if(extraConfiguration != null){
                            dataSource = (ExtendedDataSource) extraConfiguration.get("data-source");
                        }

                        // The renderer's handler is built on the main looper, so parsed models are
                        // delivered to the view on that thread.
                        return new TrackRendererContainer(new SubtitlesTrackRenderer(source, view, playerController.getMainHandler().getLooper(), dataSource), view, initDataProvider);
                    default:
                        // Any other track type gets no renderer from this plugin.
                        return null;
                }
            }
        }
    }
}
