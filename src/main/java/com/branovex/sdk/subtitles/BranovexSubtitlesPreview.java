/*
 * Provides a subtitle preview by wrapping one SubtitlesView, created on the first getView call and
 * reused afterwards. The latest text is held here. Each time the text changes or the view gets a
 * new size, the text is wrapped as a one-cue WebVTT document, parsed at the view's pixel size and
 * installed as a fresh model positioned at time zero. Text set before the view exists or is laid
 * out is only stored, and appears once onSizeChanged reports a positive size. Style changes go
 * straight to the view.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.android.subtitles.SubtitlesStyle;

import java.util.ArrayList;

/**
 * This is basically a facade on top of {@link SubtitlesView}
 */
class BranovexSubtitlesPreview implements SubtitlesPreview {
    private static final String TAG = "SubtitlesPreview";
    /**
     * Null until getView runs; every other method skips view work while it is null.
     */
    private SubtitlesView view;
    private String text;

    @Override
    @NonNull
    public View getView(@NonNull Context context) {
        if (view == null) {
            view = new SubtitlesView(context) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    BranovexSubtitlesPreview.this.updateModel(w, h);
                    setTextContainerSize(w, h);
                    view.invalidate();
                }
            };
        }

        return view;
    }

    @Override
    public void setText(@NonNull String text) {
        this.text = text;
        if (view != null) {
            // Before layout the size is 0 by 0, so updateModel does nothing and the later
            // onSizeChanged builds the model instead.
            updateModel(view.getWidth(), view.getHeight());
            view.invalidate();
        }
    }

    private void updateModel(int width, int height) {
        if (view != null) {
            if (width > 0 && height > 0) {
                try {
                    final SubtitleParserHelper parserHelper = new SubtitleParserHelper(Looper.getMainLooper(), null);
                    final ArrayList<Subtitle> subtitleList = new ArrayList<>();
                    parserHelper.setNextSubtitleList(subtitleList);
                    //We fake up a complete webvtt so we seamlessly use the same logic
                    parserHelper.parse(0, "WEBVTT\n\n1\n00:00:00.000 --> 00:00:1.000\n" + text + "\n", width, height);

                    final SubtitlesModel model = new SubtitlesModel();
                    view.setModel(model);
                    model.setSubtitles(subtitleList);
                    model.setPositionUs(0);
                    model.update();

                } catch (Exception e) {
                    // A parse failure is logged and the view keeps its previous model, because the
                    // new model is only installed after parsing succeeds.
                    Log.e(TAG, "Error while parsing subtitle:" + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onStyleChange(@Nullable SubtitlesStyle style) {
        if (view != null) {
            view.onStyleChange(style);
            view.invalidate();
        }
    }
}
