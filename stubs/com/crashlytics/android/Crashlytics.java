// Stand-in for Crashlytics (com.crashlytics.android): keeps what it is given in memory and writes it to the log (tag "Crashlytics"); sends nothing.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /** Messages given to {@link #log}, in order. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** Throwables given to {@link #logException}, in order. */
    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Keys with their typed values, the last value of a key wins. */
    public final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    /**
     * The kit given to Fabric.with, or null when Fabric has not been started.
     */
    public static Crashlytics getInstance() {
        return Fabric.getCrashlytics();
    }

    /**
     * Calls made before Fabric.with are dropped, as there is no kit to keep them.
     */
    private static Crashlytics kit(String call) {
        Crashlytics kit = getInstance();
        if (kit == null) {
            Log.w(TAG, call + " dropped: Crashlytics must be initialized through Fabric.with first");
        }
        return kit;
    }

    public static void log(String message) {
        Crashlytics kit = kit("log");
        if (kit != null) {
            kit.messages.add(message);
            Log.i(TAG, "log: " + message);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = kit("logException");
        if (kit != null) {
            kit.exceptions.add(throwable);
            Log.i(TAG, "logException: " + throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics kit = kit("setUserIdentifier");
        if (kit != null) {
            Log.i(TAG, "user identifier: " + identifier);
        }
    }

    public static void setUserName(String name) {
        Crashlytics kit = kit("setUserName");
        if (kit != null) {
            Log.i(TAG, "user name: " + name);
        }
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    private static void setKey(String key, Object value) {
        Crashlytics kit = kit("set " + key);
        if (kit != null) {
            kit.keys.put(key, value);
            Log.i(TAG, "key " + key + " = " + value);
        }
    }
}
