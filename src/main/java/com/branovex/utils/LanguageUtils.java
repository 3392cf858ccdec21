package com.branovex.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Helpers for language codes.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * Turns a language code ("en", "eng", "en-US", "en_US") into a Locale. Never returns null; a
     * missing code gives the root locale.
     */
    @NonNull
    public static Locale fromString(@Nullable String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return Locale.ROOT;
        }
        return Locale.forLanguageTag(languageCode.trim().replace('_', '-'));
    }
}
