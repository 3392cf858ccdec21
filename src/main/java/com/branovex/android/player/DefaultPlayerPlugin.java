/*
 * Registers the built-in track renderer plugins, sets the SDK-wide subtitle preview builder, and
 * registers one player plugin each for DASH, HLS, Smooth Streaming and extractor-based playback.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.subtitles.ExoSubtitlesPreviewBuilder;

/**
 * <p>The default {@link com.branovex.android.Plugin} that registers the standard track renderer and player
 * plugins with the {@link com.branovex.android.PlayerSDK}.</p>
 */
public final class DefaultPlayerPlugin extends Plugin {

    @Override
    protected void register() {
        PlayerSDK.register(new ClearTrackRendererPlugin());
        PlayerSDK.register(new WidevineTrackRendererPlugin());
        PlayerSDK.register(new PlayreadyTrackRendererPlugin());
        PlayerSDK.register(new ExoSubtitlesRendererPlugin());

        // Assigned directly to a static SDK field, so any later assignment replaces it.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new ExoSubtitlesPreviewBuilder();

        PlayerSDK.register(new DashPlayerPlugin());
        PlayerSDK.register(new HlsPlayerPlugin());
        PlayerSDK.register(new SmoothStreamingPlayerPlugin());
        PlayerSDK.register(new ExtractorPlayerPlugin());
    }
}
