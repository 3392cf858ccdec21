// Stand-in for the ExoPlayer 1.x API: the colours, edge and typeface that subtitles are drawn with.
package com.google.android.exoplayer.text;

import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager.CaptionStyle;

public final class CaptionStyleCompat {

    /** The edge types have the values of the system's caption settings. */
    public static final int EDGE_TYPE_NONE = CaptionStyle.EDGE_TYPE_NONE;
    public static final int EDGE_TYPE_OUTLINE = CaptionStyle.EDGE_TYPE_OUTLINE;
    public static final int EDGE_TYPE_DROP_SHADOW = CaptionStyle.EDGE_TYPE_DROP_SHADOW;
    public static final int EDGE_TYPE_RAISED = CaptionStyle.EDGE_TYPE_RAISED;
    public static final int EDGE_TYPE_DEPRESSED = CaptionStyle.EDGE_TYPE_DEPRESSED;

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType,
            int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }
}
