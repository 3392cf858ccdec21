package com.branovex.android.subtitles;

import android.support.annotation.NonNull;

/**
 * Creates the subtitles preview that matches the registered subtitles renderer.
 */
public interface SubtitlesPreviewBuilder {

    @NonNull
    SubtitlesPreview create();
}
