/*
 * Shows a sample caption in an ExoPlayer SubtitleLayout and restyles it from each SubtitlesStyle
 * it receives. The layout is built on the first getView call. setText keeps the text and pushes it
 * to the layout only once one exists, so text set earlier is applied at creation. onStyleChange
 * needs getView to have run first.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;

import java.util.Collections;

/**
 * Implementation of the {@link SubtitlesPreview} for ExoPlayer.
 */
class ExoSubtitlesPreview implements SubtitlesPreview {
    private SubtitleLayout view;
    private String text;

    public ExoSubtitlesPreview() {
        setText("Captions will look like this");
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        CaptionStyleCompat exoStyle = new CaptionStyleCompat(style.foregroundColor, style.backgroundColor,
                style.windowColor, style.edgeType, style.edgeColor, style.typeface);
        view.setStyle(exoStyle);
    }

    @Override
    @NonNull
    public View getView(@NonNull Context context) {
        // Later calls return the same layout and ignore the given context.
        if (view == null) {
            view = new SubtitleLayout(context);
            view.setCues(Collections.singletonList(new Cue(text)));
        }
        return view;
    }

    @Override
    public void setText(@NonNull String text) {
        this.text = text;
        if (view != null) {
            view.setCues(Collections.singletonList(new Cue(this.text)));
        }
    }
}
