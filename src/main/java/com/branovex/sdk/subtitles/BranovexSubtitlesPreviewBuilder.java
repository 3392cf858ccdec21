package com.branovex.sdk.subtitles;

import android.support.annotation.NonNull;

import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;

/**
 * Builds the preview of the SDK's own subtitles renderer, showing the same sample text as the
 * default renderer's preview.
 */
class BranovexSubtitlesPreviewBuilder implements SubtitlesPreviewBuilder {

    @NonNull
    @Override
    public SubtitlesPreview create() {
        SubtitlesPreview preview = new BranovexSubtitlesPreview();
        preview.setText("Captions will look like this");
        return preview;
    }
}
