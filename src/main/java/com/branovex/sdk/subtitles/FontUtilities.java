/*
 * Builds an Android Typeface style value from text flags: bold adds 1, and italic or oblique adds
 * 2, never both. Bold oblique therefore gives 3, which is BOLD_ITALIC.
 */
package com.branovex.sdk.subtitles;

class FontUtilities {
    public static int getFontStyle(boolean isBold, boolean isItalic, boolean oblique) {
        int androidFontStyle = 0;
        if (isBold) {
            androidFontStyle++; // Typeface.Bold interpreted as 1
        }

        if (isItalic) {
            androidFontStyle = androidFontStyle + 2; // Typeface.Italic interpreted as 2
        } else if (oblique) {
            androidFontStyle = androidFontStyle + 2; // Typeface.Italic interpreted as 2
        }
        return androidFontStyle;
    }
}
