/*
 * Measures styled subtitle text and groups it into lines for layout. A TextFragment builds a
 * TextPaint from its span style, gets the typeface from the shared FontPool, and caches the
 * measured width. A TextLine sums those cached widths, and a TextLineList holds the lines. A
 * line's width is right only after each fragment's updateScreenWidth and then the line's
 * calculateScreenWidth have run.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;

class TextFragment extends Subtitle.TextSpan {

    private FontPool fontPool;
    /**
     * Cached width in pixels; it stays 0 until updateScreenWidth runs.
     */
    private float screenWidth = 0.0f;

    public TextFragment(final Subtitle.TextSpan rhs, FontPool fontPool) {
        super(rhs);

        this.fontPool = fontPool;
    }

    public TextFragment(final TextFragment rhs) {
        super(rhs);

        screenWidth = rhs.screenWidth;
        fontPool = rhs.fontPool;
    }

    public float screenWidth() {
        return screenWidth;
    }

    /**
     * The copy keeps this fragment's style, font pool and cached width, but that width still
     * belongs to the old text until updateScreenWidth is called on the copy.
     */
    public TextFragment clone(String newText) {
        TextFragment newFragment = new TextFragment(this);

        newFragment.text = newText;
        return newFragment;
    }

    /**
     * Measures and updates screen width.
     * @return width measured from 0 to the last glyph advance.
     */
    public float updateScreenWidth() {
        screenWidth = measureScreenWidth();
        return screenWidth;
    }

    /**
     * Builds a new paint on every call and leaves the cached width untouched.
     */
    public float measureScreenWidth() {
        TextPaint textPaint = createTextPaint();

        return textPaint.measureText(text);
    }

    public TextPaint createTextPaint() {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        textPaint.setUnderlineText(style.textDecoration.isUnderline);
        textPaint.setStrikeThruText(style.textDecoration.isLineThrough);

        Typeface typeface = fontPool.getTypeFace(
                style.getFontFamily(),
                style.isFontBold,
                style.fontStyle == Subtitle.FontStyle.italic,
                style.fontStyle == Subtitle.FontStyle.oblique);

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(style.getFontSizePx());
        // Left alignment makes the measurement start at x = 0.
        textPaint.setTextAlign(Paint.Align.LEFT);
        return textPaint;
    }

    public static class TextLineList extends ArrayList<TextLine> {
    }

    public static class TextLine extends ArrayList<TextFragment> {
        public float screenWidth = 0.0f;
        public float linePadding = 0.0f;

        public TextLine(float linePadding) {
            this.linePadding = linePadding;
        }

        /**
         * Recomputes the total from each fragment's cached width; linePadding is not added.
         */
        public void calculateScreenWidth() {

            screenWidth = 0.0f;

            for( TextFragment textFragment : this) {
                screenWidth += textFragment.screenWidth();
            }
        }
    }
}
