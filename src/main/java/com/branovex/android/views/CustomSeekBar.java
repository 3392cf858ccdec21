package com.branovex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SeekBar} that also marks chapter starts on its track.
 */
public class CustomSeekBar extends SeekBar {

    private final Paint chapterPaint = new Paint();
    private List<Long> chapterSigns = new ArrayList<>();

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        chapterPaint.setColor(Color.WHITE);
    }

    /**
     * Marks each chapter at its position on the track, in per mille of the track's width: 250 is
     * a quarter of the way in.
     */
    public void drawChapterSign(List<Long> positionsPerMille) {
        chapterSigns = new ArrayList<>(positionsPerMille);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float halfWidth = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getHeight() / 4f;
        for (long perMille : chapterSigns) {
            float x = left + width * perMille / 1000f;
            canvas.drawRect(x - halfWidth, top, x + halfWidth, getHeight() - top, chapterPaint);
        }
    }
}
