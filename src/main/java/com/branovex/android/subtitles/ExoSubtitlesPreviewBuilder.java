package com.branovex.android.subtitles;

import android.support.annotation.NonNull;

/**
 * Builds the preview of the default subtitles renderer.
 */
public class ExoSubtitlesPreviewBuilder implements SubtitlesPreviewBuilder {

    @NonNull
    @Override
    public SubtitlesPreview create() {
        return new ExoSubtitlesPreview();
    }
}
