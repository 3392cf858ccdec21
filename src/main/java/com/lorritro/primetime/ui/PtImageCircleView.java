package com.lorritro.primetime.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round icon button of the player screen: focusable and clickable, on a disc that shows focus.
 */
public class PtImageCircleView extends ImageView {

    public PtImageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(com.lorritro.primetime.tv.R.drawable.bg_circle);
        setFocusable(true);
        setClickable(true);
    }

    public void setImageIcon(@DrawableRes int resId) {
        setImageResource(resId);
    }
}
