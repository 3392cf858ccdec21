package com.lorritro.primetime.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round icon button of the player screen: focusable and clickable, its icon centred on a disc
 * that shows focus. A button without an icon shows its content description as a word.
 */
public class PtImageCircleView extends ImageView {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PtImageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(com.lorritro.primetime.tv.R.drawable.bg_circle);
        setScaleType(ScaleType.CENTER);
        setFocusable(true);
        setClickable(true);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setImageIcon(@DrawableRes int resId) {
        setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null && getContentDescription() != null) {
            // Dark on the light disc of the focused button, light on the dark one.
            wordPaint.setColor(isFocused() ? Color.BLACK : Color.WHITE);
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f, wordPaint);
        }
    }
}
