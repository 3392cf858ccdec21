/*
 * Resolves the Typeface for a piece of subtitle text from the content's font family and style
 * flags, unless the user's style settings override the family. The override is whatever
 * onStyleChange last stored, so it must be set before getTypeFace for it to take effect.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Typeface;

import com.branovex.android.subtitles.SubtitleFonts;
import com.branovex.android.subtitles.SubtitlesStyle;

class FontPool {
    private SubtitlesStyle overrideSettings;
    private Context context;

    FontPool(Context context) {
        this.context = context;
    }

    public void onStyleChange(SubtitlesStyle overrideSettings) {
        this.overrideSettings = overrideSettings;
    }

    public Typeface getTypeFace(String contentFontFamily, boolean isBold, boolean isItalic, boolean isOblique) {
        // Yields 0 to 3, the Typeface style constant passed to getVariant on either branch.
        int androidFontStyle = FontUtilities.getFontStyle(isBold, isItalic, isOblique);

        Typeface typeface;
        if (SubtitlesStyleHelper.isFontFamilyOverridden(overrideSettings)) {
            // an overridden font family takes precedence over the content's font family
            typeface = SubtitleFonts.getVariant(overrideSettings.typeface, androidFontStyle);
        } else {
            typeface = SubtitleFonts.get(contentFontFamily, context);
            typeface = SubtitleFonts.getVariant(typeface, androidFontStyle);
        }
        return typeface;
    }
}
