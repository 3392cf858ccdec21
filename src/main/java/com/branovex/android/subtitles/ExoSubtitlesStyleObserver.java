/*
 * Applies each SubtitlesStyle it receives to one SubtitleLayout, which is fixed at construction.
 * It copies the colors, edge settings and typeface into a CaptionStyleCompat, and does not pass on
 * the style's fontScale or has-flags.
 */
package com.branovex.android.subtitles;

import android.support.annotation.NonNull;

import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.SubtitleLayout;

/**
 * Implementation of the {@link SubtitlesStyleObserver} in terms of the ExoPlayer library.
 */
public class ExoSubtitlesStyleObserver implements SubtitlesStyleObserver {
    private final SubtitleLayout view;

    public ExoSubtitlesStyleObserver(@NonNull SubtitleLayout view) {
        this.view = view;
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        CaptionStyleCompat exoStyle = new CaptionStyleCompat(style.foregroundColor, style.backgroundColor,
                style.windowColor, style.edgeType, style.edgeColor, style.typeface);
        view.setStyle(exoStyle);
    }
}
