package com.branovex.sdk.crashlytics;

import com.branovex.analytics.CrashReporter;
import com.crashlytics.android.Crashlytics;

/**
 * Implementation of the {@link com.branovex.analytics.CrashReporter} interface which reports data to Crashlytics.
 */
public class CrashlyticsReporter implements CrashReporter {

    @Override
    public void report(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    @Override
    public void log(String tag, String message) {
        // The tag is folded into the text because this call takes a single string.
        Crashlytics.log(formatMessage(tag, message));
    }

    @Override
    public void set(String key, String value) {
        Crashlytics.setString(key, value);
    }

    /**
     * Each typed overload maps to the matching Crashlytics setter, so the value keeps its type.
     */
    @Override
    public void set(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    @Override
    public void set(String key, double value) {
        Crashlytics.setDouble(key, value);
    }

    @Override
    public void set(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    /**
     * Helper method to format the message before passing to Crashlytics
     *
     * @param tag     Tag to prefix the message with
     * @param message Message contents
     * @return Formatted message
     */
    private static String formatMessage(String tag, String message) {
        // Tag "Player" and message "started" give "[Player] started"; a null tag or message
        // appears as "null".
        return String.format("[%s] %s", tag, message);
    }
}
