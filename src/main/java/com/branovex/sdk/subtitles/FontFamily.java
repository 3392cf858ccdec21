/*
 * Maps subtitle font family names to either a built-in Android typeface or a set of four asset
 * font paths, one per style. Constants built with a Typeface are not custom and have null paths.
 * Constants built with paths are custom and have no Typeface. getFontFamilyEnum turns a free-form
 * name into a constant, and customPathFromStyle then picks the asset for a style value such as the
 * one FontUtilities produces.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Typeface;
import android.util.Log;

import java.util.Locale;

public enum FontFamily {

    /**
     * Default shares the sans-serif typeface with SansSerif and ProportionalSansSerif; only the
     * name differs.
     */
    Default("default", Typeface.SANS_SERIF),
    Monospace("monospace", Typeface.MONOSPACE),
    SansSerif("sansSerif", Typeface.SANS_SERIF),
    Serif("serif", Typeface.SERIF),
    MonospaceSansSerif("monospaceSansSerif", Typeface.MONOSPACE),
    MonospaceSerif("monospaceSerif", "fonts/texgyrecursor/texgyrecursor-regular.otf",
            "fonts/texgyrecursor/texgyrecursor-bold.otf",
            "fonts/texgyrecursor/texgyrecursor-italic.otf",
            "fonts/texgyrecursor/texgyrecursor-bolditalic.otf"),
    ProportionalSansSerif("proportionalSansSerif", Typeface.SANS_SERIF),
    ProportionalSerif("proportionalSerif", Typeface.SERIF),

    /**
     * Whitespace is removed before matching, so "Monospaced Serif" finds MonospacedSerif by exact
     * match, while "monospace serif" finds MonospaceSerif; both use the same asset files.
     */
    MonospacedSanSerif("Monospaced Sans Serif", Typeface.MONOSPACE),
    MonospacedSerif("Monospaced Serif", "fonts/texgyrecursor/texgyrecursor-regular.otf",
            "fonts/texgyrecursor/texgyrecursor-bold.otf",
            "fonts/texgyrecursor/texgyrecursor-italic.otf",
            "fonts/texgyrecursor/texgyrecursor-bolditalic.otf"),
    /**
     * Cursive and Casual repeat one file for all four styles, so bold or italic requests get the
     * regular glyphs.
     */
    Cursive("Cursive", "fonts/Arabella/Arabella.ttf", "fonts/Arabella/Arabella.ttf", "fonts/Arabella/Arabella.ttf", "fonts/Arabella/Arabella.ttf"),
    Casual("Casual", "fonts/MarckScript/MarckScript-Regular.ttf", "fonts/MarckScript/MarckScript-Regular.ttf", "fonts/MarckScript/MarckScript-Regular.ttf", "fonts/MarckScript/MarckScript-Regular.ttf"),
    /**
     * SmallCaps has its own file only for bold; italic and bold italic fall back to the regular
     * file.
     */
    SmallCaps("Small Capitals", "fonts/Uberlin/Uberlin.ttf", "fonts/Uberlin/Uberlin Bold.ttf", "fonts/Uberlin/Uberlin.ttf", "fonts/Uberlin/Uberlin.ttf");

    private static final String TAG = "FontFamily";
    private String fontName;

    public String getFontName() {
        return fontName;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public String getNormalPath() {
        return normalPath;
    }

    public String getBoldPath() {
        return boldPath;
    }

    public String getItalicPath() {
        return italicPath;
    }

    public String getBoldItalicPath() {
        return boldItalicPath;
    }

    public Typeface getAndroidTypeFace() {
        return androidTypeFace;
    }

    private boolean isCustom = false;
    private String normalPath;
    private String boldPath;
    private String italicPath;
    private String boldItalicPath;
    private Typeface androidTypeFace;

    FontFamily(String fontName, final Typeface androidTypeFace) {
        this.fontName = fontName;
        this.androidTypeFace = androidTypeFace;
        this.isCustom = false;
    }

    /**
     * Path-backed constants leave androidTypeFace unset, so getAndroidTypeFace returns null for
     * them.
     */
    FontFamily(String fontName, String normalPath, String boldPath, String italicPath, String boldItalicPath) {
        this.fontName = fontName;
        this.normalPath = normalPath;
        this.boldPath = boldPath;
        this.italicPath = italicPath;
        this.boldItalicPath = boldItalicPath;
        this.isCustom = true;
    }

    /**
     * Takes Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC (0 to 3); any other value selects the
     * normal path. On a non-custom constant it logs an error and still returns, giving null
     * because no path was set. For example, style 3 on SmallCaps returns the regular Uberlin file.
     */
    public String customPathFromStyle(int androidFontStyle) {
        if (!isCustom) {
            Log.e(TAG, "customPathFromStyle called against non-custom font");
        }
        String customPath;
        switch (androidFontStyle) {
            case Typeface.BOLD:
                customPath = boldPath;
                break;
            case Typeface.ITALIC:
                customPath = italicPath;
                break;
            case Typeface.BOLD_ITALIC:
                customPath = boldItalicPath;
                break;
            case Typeface.NORMAL:
            default:
                customPath = normalPath;
                break;
        }
        return customPath;
    }

    /**
     * Matching is after lowercasing and removing whitespace. A constant whose whole name matches
     * wins; otherwise matching is by substring, and the first constant in declaration order wins.
     * For example "mono" returns Monospace, not a later monospace family, so reordering constants
     * changes results, while "serif" returns Serif, not SansSerif. A null name throws.
     */
    public static FontFamily getFontFamilyEnum(String fontFamilyName) {
        String normalizedQuery = fontFamilyName.toLowerCase(Locale.US).replaceAll("\\s+", "");
        for (FontFamily fontFamily : values()) {
            if (fontFamily.getFontName().toLowerCase(Locale.US).replaceAll("\\s+", "").equals(normalizedQuery)) {
                return fontFamily;
            }
        }
        // In the partial match, "sans" lands on SansSerif because it is the first name containing
        // it; Default's name lacks it.
        for (FontFamily fontFamily : values()) {
            String normalizedName = fontFamily.getFontName().toLowerCase(Locale.US).replaceAll("\\s+", "");
            if (normalizedName.contains(normalizedQuery)) {
                return fontFamily;
            }
        }

        // Unknown names fall back to Default rather than null, so a non-null name always yields a
        // constant.
        Log.w(TAG, "Subtitles font family not handled: " + fontFamilyName);
        return Default;
    }
}
