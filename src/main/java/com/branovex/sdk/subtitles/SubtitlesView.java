/*
 * Draws subtitles off-screen into an ARGB bitmap the size of the view, then copies that bitmap
 * onto the screen. updateModel advances the model's visibility and invalidates only when a flag
 * changed. onDraw clears the bitmap, has SubtitlesViewRenderer draw the model into it and copies
 * it to the view canvas. Setting a null model frees the bitmap, and style changes are passed on to
 * the renderer and to Subtitle.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.view.View;

import com.branovex.android.subtitles.SubtitlesStyle;

class SubtitlesView extends View {

    private static final String TAG = "SubtitlesView";

    private SubtitlesModel model = new SubtitlesModel();

    private SubtitlesStyle overrideSettings;
    private Bitmap subtitlesBitmap;
    private Canvas subtitlesCanvas;

    @NonNull
    private final SubtitlesViewRenderer subtitlesViewRenderer;

    public SubtitlesView(Context context) {
        super(context);

        setBackgroundResource(R.color.transparent);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWillNotDraw(false);
        subtitlesViewRenderer = new SubtitlesViewRenderer(context);
    }

    public void setModel(SubtitlesModel model) {
        this.model = model;
        // Only a null model releases the bitmap, and the redraw then draws nothing because onDraw
        // skips a null model; a new model keeps the existing bitmap.
        if(model == null && subtitlesBitmap != null){
            subtitlesBitmap.recycle();
            subtitlesBitmap = null;
            subtitlesCanvas = null;
            postInvalidate();
        }
    }

    public void onStyleChange(SubtitlesStyle style) {
        this.overrideSettings = style;
        subtitlesViewRenderer.onStyleChange(style);
        Subtitle.onStyleChange(style);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (model != null) {
            // The bitmap is created lazily here, since onSizeChanged builds the first one only when
            // the model has subtitles.
            if (subtitlesBitmap == null) {
                updateSubtitlesBitmap(getWidth(), getHeight());
            }
            // Clearing to transparent wipes the previous frame, so subtitles that were hidden do
            // not linger in the reused bitmap.
            subtitlesCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            subtitlesViewRenderer.render(subtitlesCanvas, model);
            canvas.drawBitmap(subtitlesBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The renderer gets every new size, even when no bitmap is built.
        subtitlesViewRenderer.setMeasuredVideoDimensions(w, h);
        // A bitmap already drawn into follows the view's size as well.
        if (subtitlesBitmap != null || model != null && model.size() > 0) {
            updateSubtitlesBitmap(w, h);
        }
    }

    private void updateSubtitlesBitmap(int w, int h) {
        // The bitmap is recreated only when missing or when the size differs, and the old one is
        // recycled to free its pixel memory.
        if (subtitlesBitmap == null || subtitlesBitmap.getWidth() != w || subtitlesBitmap.getHeight() != h) {
            if (subtitlesBitmap != null) {
                subtitlesBitmap.recycle();
            }
            subtitlesBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            subtitlesCanvas = new Canvas(subtitlesBitmap);
        }
    }

    /**
     * Update the model.
     */
    void updateModel(){
        if(model != null){
            // postInvalidate works off the UI thread, and the redraw is requested only when
            // update() reports a visibility change.
            boolean isViewRefreshRequired = model.update();
            if(isViewRefreshRequired){
                postInvalidate();
            }
        }
    }

    void setTextContainerSize(int textContainerWidth, int textContainerHeight) {
        // Non-positive sizes are ignored, so the 0 by 0 sent with pushModel keeps the last
        // container size.
        if(textContainerWidth > 0 && textContainerHeight > 0){
            subtitlesViewRenderer.setRootContainerSize(textContainerWidth, textContainerHeight);
        }
    }
}
