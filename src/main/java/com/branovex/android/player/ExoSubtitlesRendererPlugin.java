/*
 * Supplies a track renderer builder that claims only the Subtitle type, whatever the DRM
 * configuration, and builds a TextTrackRenderer whose cues are drawn into a new SubtitleLayout.
 * The builder drops null sample sources and binds the renderer to the controller's main looper. It
 * returns the renderer, the layout and the init-data provider together in a
 * TrackRendererContainer.
 */
package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders the subtitles of any content into a {@link SubtitleLayout} over the video.
 */
public class ExoSubtitlesRendererPlugin implements TrackRendererPlugin {

    /**
     * Each call returns a new builder, and the builder keeps no state between calls.
     */
    @Override
    public TrackRendererBuilder create() {
        return new Builder();
    }

    static class Builder implements TrackRendererBuilder {

        /**
         * The DRM configuration does not affect the answer, so subtitles of protected content are
         * accepted too.
         */
        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            return type == Type.Subtitle;
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull SampleSource[] sources,
                                                     @NonNull PlayerController playerController,
                                                     @Nullable InitDataProvider initDataProvider,
                                                     @Nullable DrmConfiguration drmConfiguration,
                                                     @Nullable Map<String, Object> additionalRendererConfiguration) {
            // side-loaded tracks without a URL leave empty slots
            List<SampleSource> available = new ArrayList<>();
            // Only non-null sources are kept, in their original order. For example, sources {file,
            // null, url} become {file, url}.
            for (SampleSource source : sources) {
                if (source != null) {
                    available.add(source);
                }
            }
            // A fresh layout is made for each renderer, and each cue update replaces what it
            // showed through setCues.
            final SubtitleLayout subtitleLayout = new SubtitleLayout(playerController.getContext());
            // The main handler's looper is the one the renderer delivers cues on, so onCues runs
            // on the main thread where the layout view may be changed.
            TextTrackRenderer renderer = new TextTrackRenderer(available.toArray(new SampleSource[available.size()]),
                    new TextRenderer() {
                        @Override
                        public void onCues(List<Cue> cues) {
                            subtitleLayout.setCues(cues);
                        }
                    }, playerController.getMainHandler().getLooper());
            // The layout is returned along with the renderer so that the caller can place it over
            // the video.
            return new TrackRendererContainer(renderer, subtitleLayout, initDataProvider);
        }
    }
}
