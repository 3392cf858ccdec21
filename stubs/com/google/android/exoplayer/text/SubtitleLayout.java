// Stand-in for the ExoPlayer 1.x API: a view that shows the text of its cues at the bottom, in the caption style set.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public final class SubtitleLayout extends FrameLayout {

    private final TextView textView;

    public SubtitleLayout(Context context) {
        this(context, null);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** Shows the cues' text, one cue a line; null or empty hides it. */
    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        textView.setText(text);
        textView.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
    }

    public void setStyle(CaptionStyleCompat style) {
        textView.setTextColor(style.foregroundColor);
        textView.setBackgroundColor(style.backgroundColor);
        setBackgroundColor(style.windowColor);
        textView.setTypeface(style.typeface);
        if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_NONE) {
            textView.setShadowLayer(0, 0, 0, 0);
        } else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
            textView.setShadowLayer(2, 2, 2, style.edgeColor);
        } else {
            // Outline, raised and depressed edges all become one centred blurred shadow in this
            // stub; ExoPlayer draws an outline as a stroke and gives the other two offset shadows.
            textView.setShadowLayer(2, 0, 0, style.edgeColor);
        }
    }
}
