package com.branovex.android.subtitles;

import android.support.annotation.Nullable;

/**
 * Is told when the style of the subtitles changes.
 */
public interface SubtitlesStyleObserver {

    void onStyleChange(@Nullable SubtitlesStyle style);
}
