package com.branovex.android.subtitles;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class to get the default fonts used for styled subtitles.
 */
public final class SubtitleFonts {
    private static final String TAG = "SubtitleFonts";

    public static final int FONT_DEFAULT = 0;
    public static final int FONT_SANS_SERIF = 1;
    public static final int FONT_SANS_SERIF_MONOSPACE = 2;
    public static final int FONT_SERIF = 3;
    public static final int FONT_SERIF_MONOSPACE = 4;
    public static final int FONT_CASUAL = 5;
    public static final int FONT_CURSIVE = 6;
    public static final int FONT_SMALL_CAPITALS = 7;

    /**
     * Indexed by the FONT_* constants, so the order must match them. Null entries are resolved in
     * get(int) on first use and then cached here; set() overwrites entries.
     */
    private static final Typeface[] FONTS = {
            Typeface.DEFAULT,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE,
            Typeface.SERIF,
            null,
            null,
            null,
            null};

    /**
     * Relative paths inside the app assets, loaded through the Context's AssetManager in
     * maybeLoadFont.
     */
    private static String DEFAULT_ASSET_FONT_SERIF_MONOSPACE = "fonts/texgyrecursor/texgyrecursor-regular.otf";
    private static String DEFAULT_ASSET_FONT_CASUAL = "fonts/MarckScript/MarckScript-Regular.ttf";
    private static String DEFAULT_ASSET_FONT_CURSIVE = "fonts/LobsterTwo/LobsterTwo-Regular.ttf";
    private static String DEFAULT_ASSET_FONT_SMALL_CAPITALS = "fonts/Uberlin/Uberlin.ttf";
    /**
     * Registered variants, keyed first by the source Typeface instance and then by style.
     */
    private static Map<Typeface, Map<Integer, Typeface>> VARIANTS = new HashMap<>();

    // Generic font family names (lower case, without whitespace) mapped to the built-in font types
    private static final Map<String, Integer> GENERIC_FONT_FAMILIES;
    /**
     * Looked up by the family name exactly as passed, without the lower-casing and whitespace
     * removal applied to generic names.
     */
    private static final Map<String, Typeface> CUSTOM_NORMAL_FONTS;

    static {
        GENERIC_FONT_FAMILIES = new HashMap<>();
        GENERIC_FONT_FAMILIES.put("default", FONT_DEFAULT);
        GENERIC_FONT_FAMILIES.put("monospace", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("sansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("serif", FONT_SERIF);
        GENERIC_FONT_FAMILIES.put("monospacesansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedsansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospaceserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("proportionalsansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("proportionalserif", FONT_SERIF);
        GENERIC_FONT_FAMILIES.put("cursive", FONT_CURSIVE);
        GENERIC_FONT_FAMILIES.put("casual", FONT_CASUAL);
        // non standard small capitals generic font
        GENERIC_FONT_FAMILIES.put("smallcapitals", FONT_SMALL_CAPITALS);
        CUSTOM_NORMAL_FONTS = new HashMap<>();
    }

    /**
     * Supported built-in fonts.
     */
    @IntDef({
            FONT_DEFAULT,
            FONT_SANS_SERIF,
            FONT_SANS_SERIF_MONOSPACE,
            FONT_SERIF,
            FONT_SERIF_MONOSPACE,
            FONT_CASUAL,
            FONT_CURSIVE,
            FONT_SMALL_CAPITALS
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubtitleFont {
    }

    /**
     * Get a built-in font for styled subtitles.
     *
     * @param fontType can be FONT_DEFAULT, FONT_SANS_SERIF, FONT_SANS_SERIF_MONOSPACE, FONT_SERIF,
     *                 FONT_SERIF_MONOSPACE, FONT_CASUAL, FONT_CURSIVE, FONT_SMALL_CAPITALS
     * @return The Typeface or {@link Typeface#DEFAULT} if none could be found
     * @throws IllegalArgumentException if an illegal font type is provided
     */
    @NonNull
    public static Typeface get(@SubtitleFont int fontType, @NonNull Context context) {
        // Guards the array index as well; any value outside 0..7 throws instead of falling back to
        // the default.
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }

        // Fill on first use, so each asset font is loaded at most once per process unless set()
        // clears the entry.
        Typeface font = FONTS[fontType];
        if (font == null) {
            switch (fontType) {
                // we shouldn't need cases FONT_SANS_SERIF to FONT_SERIF but just in case we've changed the order or something like that
                // we keep them here
                case FONT_DEFAULT:
                    font = Typeface.DEFAULT;
                    break;
                case FONT_SANS_SERIF:
                    font = Typeface.SANS_SERIF;
                    break;
                case FONT_SANS_SERIF_MONOSPACE:
                    font = Typeface.MONOSPACE;
                    break;
                case FONT_SERIF:
                    font = Typeface.SERIF;
                    break;
                case FONT_SERIF_MONOSPACE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SERIF_MONOSPACE);
                    break;
                case FONT_CASUAL:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CASUAL);
                    break;
                case FONT_CURSIVE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CURSIVE);
                    break;
                case FONT_SMALL_CAPITALS:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SMALL_CAPITALS);
                    break;
                default:
                    break;
            }

            // A failed asset load falls back to DEFAULT and that fallback is cached below, so the
            // asset is not tried again.
            if (font == null) {
                font = Typeface.DEFAULT;
            }

            FONTS[fontType] = font;
        }
        return font;
    }

    /**
     * Returns the Typeface for the font specified by {@code familyName}. Generic family names are resolved
     * to the built-in fonts, other names are looked up among the fonts added with
     * {@link #addCustomFont(String, Typeface)}. Falls back to the default font if the family can not be resolved.
     */
    public static Typeface get(@NonNull String familyName, @NonNull Context context) {
        Typeface typeface;
        // For example, "Sans Serif" becomes "sansserif" and resolves to FONT_SANS_SERIF.
        String trimmedQuery = familyName.toLowerCase(Locale.US).replaceAll("\\s+", "");
        Integer genericFontType = GENERIC_FONT_FAMILIES.get(trimmedQuery);
        if (genericFontType != null) {
            typeface = get(genericFontType, context);
        } else {
            // Uses the untouched familyName, so "My Font" and "my font" are different custom keys.
            typeface = CUSTOM_NORMAL_FONTS.get(familyName);
            if (typeface == null) {
                Log.w(TAG, "Unable to resolve font for family: " + familyName);
                typeface = get(FONT_DEFAULT, context);
            }
        }

        return typeface;
    }

    /**
     * Returns the variant for the given {@code style} of the Typeface {@code source}.
     *
     * @param source the Typeface with {@code Typeface.NORMAL} as style
     * @param style  can be one of {@link android.graphics.Typeface#NORMAL} or {@link android.graphics.Typeface#ITALIC}
     * @return the Typeface for the given style and source typeface
     */
    public static Typeface getVariant(Typeface source, int style) {
        // A null source skips the lookup and goes straight to Typeface.create.
        if (source != null) {
            // The source already has the requested style, so no variant is needed.
            if (source.getStyle() == style) {
                return source;
            }
            Map<Integer, Typeface> variants = VARIANTS.get(source);
            if (variants != null) {
                Typeface variant = variants.get(style);
                if (variant != null) {
                    return variant;
                }
            }
        }
        // No variant is registered, so the platform derives the style from the source.
        return Typeface.create(source, style);
    }

    /**
     * Registers against the instance that get() currently returns. If set() later replaces that
     * font type, the new Typeface has no variants.
     */
    public static void setVariant(@NonNull Context context, @SubtitleFont int source, @NonNull Typeface variant, int variantStyle) {
        setVariant(get(source, context), variant, variantStyle);
    }

    public static void setVariant(@NonNull Typeface source, @NonNull Typeface variant, int variantStyle) {
        // Creates the per-source map on first use; registering the same style again replaces the
        // earlier variant.
        Map<Integer, Typeface> variants = VARIANTS.get(source);
        if (variants == null) {
            variants = new HashMap<>();
            VARIANTS.put(source, variants);
        }
        variants.put(variantStyle, variant);
    }

    /**
     * Overrides the font of the specified font type with the provided {@code typeface}.
     * Values must be between 0 and 7
     *
     * @throws IllegalArgumentException if an illegal font type is provided
     */
    public static void set(@SubtitleFont int fontType, Typeface typeface) {
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }
        // Passing null clears the override, and the next get() resolves the built-in or asset font
        // again.
        FONTS[fontType] = typeface;
    }

    public static void addCustomFont(@NonNull String familyName, @NonNull Typeface typeface) {
        CUSTOM_NORMAL_FONTS.put(familyName, typeface);
    }

    @Nullable
    private static Typeface maybeLoadFont(@NonNull Context context, String path) {
        Typeface typeface = null;
        try {
            // Any failure, such as a missing asset, is logged and reported as null so that get()
            // can fall back.
            typeface = Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load subtitle font from " + path + ": " + e.getMessage(), e);
        }
        return typeface;
    }

    private SubtitleFonts() {
    }
}
