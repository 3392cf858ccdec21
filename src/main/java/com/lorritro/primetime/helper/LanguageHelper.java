/*
 * Turns a language code into a display name in English or Thai, picking the table from the
 * device's default locale. The static block fills both maps once, each with the same six
 * upper-case keys, before getAppLang can read them.
 */
package com.lorritro.primetime.helper;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageHelper {

    public static Map<String, String> APP_LANG_EN = new HashMap<>();
    public static Map<String, String> APP_LANG_TH = new HashMap<>();

    static {
        APP_LANG_EN.put("EN", "English");
        APP_LANG_EN.put("TH", "Thai");
        APP_LANG_EN.put("KO", "Korean");
        APP_LANG_EN.put("ZH", "Chinese");
        APP_LANG_EN.put("JA", "Japanese");
        APP_LANG_EN.put("FR", "French");

        APP_LANG_TH.put("EN", "อังกฤษ");
        APP_LANG_TH.put("TH", "ไทย");
        APP_LANG_TH.put("KO", "เกาหลี");
        APP_LANG_TH.put("ZH", "จีน");
        APP_LANG_TH.put("JA", "ญี่ปุ่น");
        APP_LANG_TH.put("FR", "ฝรั่งเศส");
    }

    /**
     * Returns "" for null, the localized name for a known code, and otherwise the upper-cased code
     * itself; for example "ko" on an English device gives "Korean", while "de" gives "DE".
     */
    public static String getAppLang(String lang){
        if(lang == null){
            return "";
        }else {
            // Keys are stored in upper case, so lower- or mixed-case input still matches.
            lang = lang.toUpperCase();
            String result = "";
            // Every default locale other than English, not only Thai, falls through to the Thai
            // names.
            if (isEN()) {
                result = APP_LANG_EN.get(lang);
            } else {
                result = APP_LANG_TH.get(lang);
            }
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            return lang;
        }
    }

    public static boolean isEN() {
        String lang = Locale.getDefault().getLanguage();
        return "en".equalsIgnoreCase(lang) || "English".equalsIgnoreCase(lang);
    }
}
