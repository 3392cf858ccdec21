/*
 * Adds a gap below each list item except the adapter's last one, and paints the divider drawable
 * into that gap. getItemOffsets reserves the drawable's intrinsic height as the item's bottom
 * offset. onDraw, which RecyclerView calls before it draws the item views, puts the drawable into
 * that same strip. Both methods therefore need the same position test and the same height.
 */
package com.lorritro.primetime.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable below each item of a vertical list but the last, inset by the margin
 * on both sides.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int margin;

    public DividerItemDecoration(Context context, @DrawableRes int divider, @DimenRes int margin) {
        // Loaded once here. The same Drawable instance gets new bounds for each divider in onDraw.
        this.divider = ContextCompat.getDrawable(context, divider);
        this.margin = context.getResources().getDimensionPixelSize(margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Comparing with the item count minus one leaves the last adapter item without a gap.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // All dividers share these horizontal bounds. For example, width 1080, no padding and
        // margin 16 give left 16 and right 1064.
        int left = parent.getPaddingLeft() + margin;
        int right = parent.getWidth() - parent.getPaddingRight() - margin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) < state.getItemCount() - 1) {
                // Starts at the child's bottom plus its bottom margin, which is where the offset
                // reserved in getItemOffsets begins.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
                divider.draw(c);
            }
        }
    }
}
