/*
 * Holds user overrides for subtitle styling: font, size, colors and transparencies for the text,
 * window and background, font edge, and region auto-sizing. Values come from setters or from a
 * JSON object or file. Each setting starts at its Auto value, each is…Overridden check reports
 * whether it differs from that, and isOverridden combines all the checks. JSON loading reads only
 * keys that are present and non-null, matches their string tokens to the nested enums regardless
 * of case, and falls back to Auto with a warning for an unknown token.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Typeface;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.subtitles.SubtitleFonts;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * UserSettings
 * Allows to override the applied styling to the text
 */

public class UserSettings {

    public UserSettings() {

    }

    /**
     * A missing or unreadable file, or one that is not valid JSON, yields an empty object, so
     * every setting keeps its default.
     */
    public UserSettings(String jsonFilePath) {
        this();
        JSONObject json = readJSONFile(jsonFilePath);

        populateFromJSON(json);
    }

    public UserSettings(JSONObject json) {
        this();
        populateFromJSON(json);
    }

    public boolean isFontFamilyOverridden() {
        return fontTypeFace != null;
    }

    public boolean isFontSizeOverridden() {
        return fontSize != FontSizeSetting.Auto;
    }

    public boolean isTextColorOverridden() {
        return textColor != ColorSetting.Auto;
    }

    public boolean isTextTransparencyOverridden() {
        return textTransparency != TransparencySetting.Auto;
    }

    public boolean isRegionColorOverridden() {
        return regionColor != ColorSetting.Auto;
    }

    public boolean isRegionTransparencyOverridden() {
        return regionTransparency != TransparencySetting.Auto;
    }

    public boolean isBackgroundColorOverridden() {
        return backgroundColor != ColorSetting.Auto;
    }

    public boolean isBackgroundTransparencyOverridden() {
        return backgroundTransparency != TransparencySetting.Auto;
    }

    public boolean isFontEdgeOverridden() {
        return fontEdge != FontEdgeSetting.Auto;
    }

    /**
     * Returns the autoSizeRegions flag itself, so region size counts as overridden exactly when
     * auto-sizing is turned on.
     */
    public boolean isRegionSizeOverridden() {
        return isRegionsAutoSized;
    }

    public boolean isOverridden() {

        return isFontFamilyOverridden()
        || isFontSizeOverridden()
        || isTextColorOverridden()
        || isTextTransparencyOverridden()
        || isRegionColorOverridden()
        || isRegionTransparencyOverridden()
        || isBackgroundColorOverridden()
        || isBackgroundTransparencyOverridden()
        || isFontEdgeOverridden()
        || isRegionSizeOverridden();
    }

    public Typeface getFontTypeFace() {
        return fontTypeFace;
    }

    public int getTextColor() {
        // Auto yields 0, so the matching is…Overridden check tells whether the value means
        // anything.
        return textColor.colorARGB();
    }

    public float getTextTransparency() {
        // Auto and Opaque both give 1.0, so only the override check tells them apart.
        return textTransparency.opacity();
    }

    public int getRegionColor() {
        return regionColor.colorARGB();
    }

    public float getRegionTransparency() {
        return regionTransparency.opacity();
    }

    public int getBackgroundColor() {
        return backgroundColor.colorARGB();
    }

    public float getBackgroundTransparency() {
        return backgroundTransparency.opacity();
    }

    public FontEdgeSetting getFontEdge() {
        return fontEdge;
    }

    /**
     * Scales by the setting's percentage and truncates toward zero. For a 20 px font, Medium (120)
     * gives 24 px and Small (50) gives 10 px, while Auto (100) keeps 20 px.
     */
    public int getScaledFontSizePx(int originalFontSizePx) {
        return (int)((fontSize.sizePercentage() / 100) * originalFontSizePx);
    }

    // Setters

    public void setFontTypeFace(Typeface fontTypeFace) {
        this.fontTypeFace = fontTypeFace;
    }

    public void setFontSize(FontSizeSetting fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The int is read as a percentage of the original size, so 150 makes text one and a half times
     * as large. It always counts as an override, even at 100.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = new CustomFontSizeSetting(fontSize, "Custom");
    }

    public void setTextColor(ColorSetting textColor) {
        this.textColor = textColor;
    }

    public void setTextTransparency(TransparencySetting textTransparency) {
        this.textTransparency = textTransparency;
    }

    public void setRegionColor(ColorSetting regionColor) {
        this.regionColor = regionColor;
    }

    public void setRegionTransparency(TransparencySetting regionTransparency) {
        this.regionTransparency = regionTransparency;
    }

    public void setBackgroundColor(ColorSetting backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundTransparency(TransparencySetting backgroundTransparency) {
        this.backgroundTransparency = backgroundTransparency;
    }

    public void setFontEdge(FontEdgeSetting fontEdge) {
        this.fontEdge = fontEdge;
    }

    ////////  JSON access methods ////////

    private static final String FF_SETTING = "font";
    /**
     * These are the keys read from the settings JSON. The "window" entries set the region color
     * and transparency, and the "background" entries set the background.
     */
    private static final String SI_SETTING = "size";
    private static final String FC_SETTING = "color";
    private static final String TT_SETTING = "text_transparent";
    private static final String BC_SETTING = "background";
    private static final String TB_SETTING = "background_transparent";
    private static final String WC_SETTING = "window";
    private static final String WT_SETTING = "window_transparent";
    private static final String FE_SETTING = "edge";
    private static final String AUTOREGION_SETTING = "autoSizeRegions";

    private static final String TAG = "UserSettings";

    /**
     * Set only from JSON; no setter changes it.
     */
    private boolean isRegionsAutoSized = false;

    private Typeface fontTypeFace = null;

    /**
     * Typed by the interface so that it can hold either an enum preset or a custom percentage from
     * setFontSize(int).
     */
    private IFontSizeSetting fontSize = FontSizeSetting.Auto;

    private ColorSetting textColor = ColorSetting.Auto;

    private TransparencySetting textTransparency = TransparencySetting.Auto;

    private ColorSetting regionColor = ColorSetting.Auto;

    private TransparencySetting regionTransparency = TransparencySetting.Auto;

    private ColorSetting backgroundColor = ColorSetting.Auto;

    private TransparencySetting backgroundTransparency = TransparencySetting.Auto;

    private FontEdgeSetting fontEdge = FontEdgeSetting.Auto;

    /**
     * Reads the whole file line by line before parsing. jsonObject is replaced only after a
     * successful parse, so any I/O or JSON error prints a stack trace and the method returns the
     * empty object created at the start.
     */
    private JSONObject readJSONFile(String filename) {

        JSONObject   jsonObject = new JSONObject();

        try (BufferedReader input = new BufferedReader(new FileReader(filename))) {
            StringBuilder json = new StringBuilder();
            String line = input.readLine();

            while (line != null) {
                json.append(line).append("\n");
                line = input.readLine();
            }

            JSONTokener tokenizer = new JSONTokener(json.toString());
            jsonObject = new JSONObject(tokenizer);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extra names accepted for the "font" key. They are matched after lower-casing with Locale.US,
     * so the device locale cannot change the result. Any other value goes to
     * FontFamily.getFontFamilyEnum exactly as written.
     */
    private static final Map<String, FontFamily> JSON_FONT_MAP = new HashMap<String, FontFamily>();
    static {
        JSON_FONT_MAP.put("auto", FontFamily.Default);
        JSON_FONT_MAP.put("monospaced", FontFamily.MonospacedSerif);
        JSON_FONT_MAP.put("mono san serif", FontFamily.MonospacedSanSerif);
        JSON_FONT_MAP.put("serif", FontFamily.ProportionalSerif);
        JSON_FONT_MAP.put("sans serif", FontFamily.ProportionalSansSerif);
        JSON_FONT_MAP.put("caps", FontFamily.SmallCaps);
    }

    private void populateFromJSON(JSONObject json) {

        // The public JSONObject constructor passes its argument straight through, so a null object
        // is caught here.
        if( json == null ) {
            Log.e(TAG, "JSON object is null");
            return;
        }

        try {

            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // leaves the setting unchanged.
            if (!json.isNull(FF_SETTING)) {

                String fontFamilyStr = json.getString(FF_SETTING);
                boolean isAltName = JSON_FONT_MAP.containsKey(fontFamilyStr.toLowerCase(Locale.US));
                FontFamily family = isAltName ? JSON_FONT_MAP.get(fontFamilyStr.toLowerCase(Locale.US)) : FontFamily.getFontFamilyEnum(fontFamilyStr);
                // Custom families are asset fonts, loaded through the SDK's context.
                fontTypeFace = family.isCustom() ? SubtitleFonts.get(family.getFontName(), PlayerSDK.getContext()) : family.getAndroidTypeFace();
            }

            if (!json.isNull(SI_SETTING))
                fontSize = JSFontSizeToEnum(json.getString(SI_SETTING));

            if (!json.isNull(FC_SETTING))
                textColor = JSColorToEnum(json.getString(FC_SETTING));

            if (!json.isNull(TT_SETTING))
                textTransparency = JSTransparencyToEnum(json.getString(TT_SETTING));

            if (!json.isNull(BC_SETTING))
                backgroundColor = JSColorToEnum(json.getString(BC_SETTING));

            if (!json.isNull(TB_SETTING))
                backgroundTransparency = JSTransparencyToEnum(json.getString(TB_SETTING));

            if (!json.isNull(WC_SETTING))
                regionColor = JSColorToEnum(json.getString(WC_SETTING));

            if (!json.isNull(WT_SETTING))
                regionTransparency = JSTransparencyToEnum(json.getString(WT_SETTING));

            if (!json.isNull(FE_SETTING))
                fontEdge = JSFontEdgeToEnum(json.getString(FE_SETTING));

            if (!json.isNull(AUTOREGION_SETTING))
                isRegionsAutoSized = json.getBoolean(AUTOREGION_SETTING);

        } catch (JSONException e) {
            // A JSONException stops reading the remaining keys, while settings assigned before it
            // keep their new values.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Tokens are compared ignoring case, so "large" and "LARGE" both select Large. An unknown
     * token is logged and becomes Auto instead of failing; the color, transparency and edge
     * lookups below behave the same way.
     */
    private FontSizeSetting JSFontSizeToEnum(String fontSizeToken) {
        for (FontSizeSetting si : FontSizeSetting.values()) {
            if (si.jsonToken().equalsIgnoreCase(fontSizeToken))
                return si;
        }
        Log.w(TAG, "JSFontSizeToEnum() - Unhandled font size token: " + fontSizeToken);
        return FontSizeSetting.Auto;
    }

    private ColorSetting JSColorToEnum(String colorToken) {
        for( ColorSetting cs : ColorSetting.values() ) {
            if(cs.jsonToken().equalsIgnoreCase(colorToken))
                return cs;
        }

        Log.w(TAG, "JSColorToEnum() - Unhandled color token: " + colorToken);
        return ColorSetting.Auto;
    }

    private TransparencySetting JSTransparencyToEnum(String transparencyToken) {
        for( TransparencySetting ts : TransparencySetting.values() ) {
            if(ts.jsonToken().equalsIgnoreCase(transparencyToken))
                return ts;
        }

        Log.w(TAG, "JSTransparencyToEnum() - Unhandled transparency token: " + transparencyToken);
        return TransparencySetting.Auto;
    }

    private FontEdgeSetting JSFontEdgeToEnum(String fontEdgeToken) {
        for( FontEdgeSetting fe : FontEdgeSetting.values() ) {
            if(fe.jsonToken().equalsIgnoreCase(fontEdgeToken))
                return fe;
        }
        Log.w(TAG, "JSFontEdgeToEnum() - Unhandled font edge token: " + fontEdgeToken);
        return FontEdgeSetting.Auto;
    }

    /**
     * Lets fontSize hold either a fixed preset or a custom value. sizePercentage is a percent,
     * where 100 leaves the size unchanged.
     */
    interface IFontSizeSetting {

        String jsonToken();

        float sizePercentage();

    }

    public enum FontSizeSetting implements IFontSizeSetting {
        Auto    (100.0f, "Auto"),
        Small   (50.0f, "Small"),
        Medium  (120.0f,"Medium"),
        Large   (200.0f,"Large");

        private float sizePercentage;
        private String jsonToken;

        FontSizeSetting(float sizePercentage, String jsonToken) {
            this.sizePercentage = sizePercentage;
            this.jsonToken      = jsonToken;
        }

        public float sizePercentage() {
            return sizePercentage;
        }

        public String jsonToken() { return jsonToken; }
    }

    /**
     * A non-static inner class, so it can be created only through a UserSettings instance, as
     * setFontSize(int) does. Its token there is always "Custom", which the JSON size lookup never
     * matches because that lookup scans only FontSizeSetting.
     */
    class CustomFontSizeSetting implements IFontSizeSetting {

        private float sizePercentage;
        private String jsonToken;

        CustomFontSizeSetting(float sizePercentage, String jsonToken) {
            this.sizePercentage = sizePercentage;
            this.jsonToken      = jsonToken;
        }

        public float sizePercentage() {
            return sizePercentage;
        }

        public String jsonToken() { return jsonToken; }
    }

    /**
     * Colors are ARGB ints with alpha in the top byte; Auto is 0, which is fully transparent.
     */
    public enum ColorSetting {
        Auto    (0x00000000, "Auto"),
        White   (0xFFFFFFFF, "White"),
        Black   (0xFF000000, "Black"),
        Red     (0xFFFF0000, "Red"),
        Green   (0xFF00FF00, "Green"),
        Blue    (0xFF0000FF, "Blue"),
        Yellow  (0xFFFFFF00, "Yellow"),
        Magenta (0xFFFF00FF, "Magenta"),
        Cyan    (0xFF00FFFF, "Cyan");

        private int colorARGB;
        private String jsonToken;

        ColorSetting(int colorARGB, String jsonToken) {
            this.colorARGB =   colorARGB;
            this.jsonToken = jsonToken;
        }

        public int colorARGB() {
            return colorARGB;
        }

        public String jsonToken() {return jsonToken;}
    }

    /**
     * Opacity runs from 0.0 (invisible) to 1.0 (solid), and Auto uses 1.0 like Opaque.
     */
    public enum TransparencySetting {
        Auto            (1.0f, "Auto"),
        Transparent     (0.0f, "Transparent"),
        SemiTransparent (0.5f, "SemiTransparent"),
        Opaque          (1.0f, "Opaque");

        private float opacity;
        private String jsonToken;

        TransparencySetting(float opacity, String jsonToken) {
            this.opacity        = opacity;
            this.jsonToken      = jsonToken;
        }

        public float opacity() {
            return opacity;
        }

        public String jsonToken() {return jsonToken;}
    }

    public enum FontEdgeSetting {
        Auto("Auto"),
        Raised("Raised"),
        Depressed("Depressed"),
        Uniform("Uniform"),
        /**
         * This token contains a space, so "drop shadowed" matches but "DropShadowed" does not.
         */
        DropShadowed("Drop Shadowed");

        private String jsonToken;

       FontEdgeSetting(String jsonToken) {
            this.jsonToken      = jsonToken;
        }

        public String jsonToken() {return jsonToken;}
    }
}
