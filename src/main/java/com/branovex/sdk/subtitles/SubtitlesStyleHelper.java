/*
 * Static helpers that read a SubtitlesStyle, tell which user settings override the track's own
 * styling, and turn its values into what drawing uses: alpha fractions, scaled font sizes and an
 * edge setting. Every method accepts null and treats it as no override, returning defaults: full
 * opacity, the unchanged font size and the Auto edge.
 */
package com.branovex.sdk.subtitles;

import com.branovex.android.subtitles.SubtitlesStyle;

public class SubtitlesStyleHelper {

    public static boolean isFontFamilyOverridden(SubtitlesStyle style){
        return style != null && style.hasTypeface;
    }

    public static boolean isFontSizeOverridden(SubtitlesStyle style){
        // The size counts as overridden only when fontScale differs from the default scale, using
        // an exact float comparison.
        return style != null && style.fontScale != SubtitlesStyle.DEFAULT_FONT_SCALE;
    }

    public static boolean isTextColorOverridden(SubtitlesStyle style){
        return style != null && style.hasForegroundColor;
    }
    /**
     * The transparency checks reuse the matching color flag, because alpha is packed into the same
     * ARGB color int, so overriding a color also overrides its transparency.
     */
    public static boolean isTextTransparencyOverridden(SubtitlesStyle style){
        return style != null && style.hasForegroundColor;
    }

    public static boolean isRegionColorOverridden(SubtitlesStyle style){
        return style != null && style.hasWindowColor;
    }

    public static boolean isRegionTransparencyOverridden(SubtitlesStyle style){
        return style != null && style.hasWindowColor;
    }

    public static boolean isBackgroundColorOverridden(SubtitlesStyle style){
        return style != null && style.hasBackgroundColor;
    }

    public static boolean isBackgroundTransparencyOverridden(SubtitlesStyle style){
        return style != null && style.hasBackgroundColor;
    }

    public static boolean isFontEdgeOverridden(SubtitlesStyle style){
        return style != null && style.hasEdgeType;
    }

    /**
     * Always false, so region size never makes isOverridden return true.
     */
    public static boolean isRegionSizeOverridden(SubtitlesStyle style){
        return  false;
    }

    /**
     * True as soon as any single setting is overridden, evaluated left to right with
     * short-circuiting.
     */
    public static boolean isOverridden(SubtitlesStyle style){
        return isFontFamilyOverridden(style) || isFontSizeOverridden(style) || isTextColorOverridden(style) ||
                isTextTransparencyOverridden(style) || isRegionColorOverridden(style) || isRegionTransparencyOverridden(style) ||
                isBackgroundColorOverridden(style) || isBackgroundTransparencyOverridden(style) ||
                isFontEdgeOverridden(style) || isRegionSizeOverridden(style);
    }

    public static float getTextTransparency(SubtitlesStyle style){
        if(style == null){
            return 1f;
        }else{
            // The unsigned shift takes the top byte of the ARGB color as 0..255 and the division
            // maps it to 0..1. For example, 0x80FFFFFF gives 128/255, about 0.5. A signed shift
            // would give negative results for alpha of 128 or more.
            return (style.foregroundColor >>> 24) / 255f;
        }
    }

    public static float getRegionTransparency(SubtitlesStyle style){
        if(style == null){
            return 1f;
        }else {
            return (style.windowColor >>> 24) / 255f;
        }
    }

    public static float getBackgroundTransparency(SubtitlesStyle style){
        if(style == null){
            return 1f;
        }else {
            return (style.backgroundColor >>> 24) / 255f;
        }
    }

    /**
     * The cast truncates toward zero: a scale of 1.5 with 15 px gives 22 px.
     */
    public static int getScaledFontSizePx(SubtitlesStyle style, int originalFontSizePx){
        return style != null ? (int)(style.fontScale * originalFontSizePx) : originalFontSizePx;
    }

    /**
     * Maps the style's edge constants onto the user setting. NONE, any unknown value and a null
     * style all map to Auto.
     */
    static UserSettings.FontEdgeSetting getEdgeType(SubtitlesStyle style) {
        if(style == null){
           return UserSettings.FontEdgeSetting.Auto;
        }else{
            switch (style.edgeType){
                case SubtitlesStyle.EDGE_TYPE_NONE: return UserSettings.FontEdgeSetting.Auto;
                case SubtitlesStyle.EDGE_TYPE_OUTLINE: return UserSettings.FontEdgeSetting.Uniform;
                case SubtitlesStyle.EDGE_TYPE_DROP_SHADOW: return UserSettings.FontEdgeSetting.DropShadowed;
                case SubtitlesStyle.EDGE_TYPE_RAISED: return UserSettings.FontEdgeSetting.Raised;
                case SubtitlesStyle.EDGE_TYPE_DEPRESSED: return UserSettings.FontEdgeSetting.Depressed;
                default: return UserSettings.FontEdgeSetting.Auto;
            }
        }
    }
}
