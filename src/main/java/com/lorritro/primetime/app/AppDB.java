/*
 * Key-value storage backed by one private SharedPreferences file named after the app_name string
 * resource, reached through a singleton that initAPI creates. getInstance returns null until
 * initAPI has run, and the preferences are opened lazily on first access. Typed reads take a Class
 * token and pick the matching SharedPreferences getter; writes dispatch on the value's runtime
 * type. saveAccessModel and isLoggedIn store and check the login tokens under the AppConstants
 * keys.
 */
package com.lorritro.primetime.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.branovex.sdk.R;
import com.lorritro.primetime.api.model.AccessModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppDB {
    /**
     * Stays null until initAPI runs, so calling getInstance earlier returns null.
     */
    private static AppDB instance;
    /**
     * Maps each primitive class to its wrapper, so wrap can turn int.class into Integer.class
     * before casting.
     */
    private final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER_TYPE;
    /**
     * Opened on first use by PREFS(), not in the constructor.
     */
    private SharedPreferences PREFS;
    private Context appContext;

    private AppDB() {
        Map<Class<?>, Class<?>> primToWrap = new HashMap<>(16);
        Map<Class<?>, Class<?>> wrapToPrim = new HashMap<>(16);
        add(primToWrap, wrapToPrim, boolean.class, Boolean.class);
        add(primToWrap, wrapToPrim, byte.class, Byte.class);
        add(primToWrap, wrapToPrim, char.class, Character.class);
        add(primToWrap, wrapToPrim, double.class, Double.class);
        add(primToWrap, wrapToPrim, float.class, Float.class);
        add(primToWrap, wrapToPrim, int.class, Integer.class);
        add(primToWrap, wrapToPrim, long.class, Long.class);
        add(primToWrap, wrapToPrim, short.class, Short.class);
        add(primToWrap, wrapToPrim, void.class, Void.class);

        // Exposed read-only; wrap only looks entries up.
        PRIMITIVE_TO_WRAPPER_TYPE = Collections.unmodifiableMap(primToWrap);
    }

    public static AppDB getInstance() {
        return instance;
    }

    /**
     * Each call replaces the singleton with a new one, which drops the cached preferences handle.
     */
    public static void initAPI(Context appContext) {
        instance = new AppDB();
        instance.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Falls back to 1 when the package lookup throws; the exception is swallowed.
     */
    public int getAppVersion() {
        int version = 1;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    private void add(Map<Class<?>, Class<?>> forward, Map<Class<?>, Class<?>> backward, Class<?> key, Class<?> value) {
        forward.put(key, value);
        backward.put(value, key);
    }

    /**
     * Requires appContext, so initAPI must have run; after the first call the same handle is
     * reused.
     */
    private SharedPreferences PREFS() {
        if (PREFS == null) {
            PREFS = appContext.getSharedPreferences(appContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        }
        return PREFS;
    }

    /**
     * Removes every key, including the login tokens, so isLoggedIn returns false afterwards; apply
     * writes to disk asynchronously.
     */
    public void clearDBValue() {
        AppLog.d("TestApp", "clearDBValue");
        PREFS().edit().clear().apply();
    }

    /**
     * Gathers all removals into one editor and applies them together; an empty argument list
     * applies an empty edit.
     */
    public void removeDBValue(String... key) {
        SharedPreferences.Editor editor = PREFS().edit();
        for (String k : key) {
            editor.remove(k);
        }
        editor.apply();
    }

    /**
     * Values of other types, null included, are skipped silently, but commit still runs; commit
     * writes synchronously and blocks the caller.
     */
    public void setDBValue(String key, Object value) {
        SharedPreferences.Editor edit = PREFS().edit();
        if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        }
        edit.commit();
    }

    /**
     * With no default, a missing key reads as the type's zero value, "" for String.
     */
    public <T> T getDBValue(String key, Class<T> clazz) {
        return getDBValue(key, null, clazz);
    }

    public <T> T getDBValue(String key, Object defValue, Class<T> clazz) {
        return getDBApp(PREFS(), key, defValue, clazz);
    }

    private <T> T getDBApp(SharedPreferences preferences, String key, Class<T> clazz) {
        return getDBApp(preferences, key, null, clazz);
    }

    /**
     * Same type dispatch as the single-value setter, with one synchronous commit for the whole
     * map.
     */
    public void setDBValue(Map<String, Object> data) {
        SharedPreferences.Editor edit = PREFS().edit();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof String) {
                edit.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                edit.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                edit.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                edit.putFloat(key, (Float) value);
            }
        }
        edit.commit();
    }

    /**
     * Chooses the getter from clazz. For example, getDBValue("k", Integer.class) on a missing key
     * calls getInt("k", 0) and returns 0. A defValue of the wrong type throws ClassCastException
     * at its cast, and so does a stored value of a different type, in the SharedPreferences
     * getter.
     */
    private <T> T getDBApp(SharedPreferences preferences, String key, Object defValue, Class<T> clazz) {
        Object value = null;
        if (clazz == String.class) {
            value = preferences.getString(key, defValue == null ? "" : (String) defValue);
        } else if (clazz == Boolean.class) {
            value = preferences.getBoolean(key, defValue != null ? (Boolean) defValue : false);
        } else if (clazz == Integer.class) {
            value = preferences.getInt(key, defValue != null ? (Integer) defValue : 0);
        } else if (clazz == Float.class) {
            value = preferences.getFloat(key, defValue == null ? 0f : (Float) defValue);
        } else if (clazz == Long.class) {
            value = preferences.getLong(key, defValue == null ? 0 : (Long) defValue);
        }
        // value is null only when clazz is none of the five supported types; then defValue is cast
        // and returned, or null if there is none.
        return value != null ? wrap(clazz).cast(value) : (defValue != null ? wrap(clazz).cast(defValue) : null);
    }

    /**
     * Primitive classes map to their wrapper, so wrap(long.class) gives Long.class; any other
     * class comes back unchanged.
     */
    public <T> Class<T> wrap(Class<T> type) {
        Class<T> wrapped = (Class<T>) PRIMITIVE_TO_WRAPPER_TYPE.get(type);
        return (wrapped == null) ? type : wrapped;
    }

    /**
     * Writes nothing and returns false unless the model exists and has a non-empty access token;
     * getExpiryDate() must be non-null, since its getTime() is stored as epoch milliseconds.
     */
    public boolean saveAccessModel(AccessModel accessModel) {
        boolean isValidData = false;
        if (accessModel != null && !TextUtils.isEmpty(accessModel.getAccessToken())) {
            SharedPreferences.Editor edit = PREFS().edit();
            edit.putString(AppConstants.ACCESS_TOKEN, accessModel.getAccessToken());
            edit.putString(AppConstants.REFRESH_TOKEN, accessModel.getRefreshToken());
            edit.putString(AppConstants.CUSTOMER_ID, accessModel.getCustomerId());
            edit.putLong(AppConstants.TOKEN_EXPIRY_DATE, accessModel.getExpiryDate().getTime());
            edit.commit();
            edit.apply();
            isValidData = true;
        } else {
            AppLog.d("App", "Error on saveAccessModel");
        }

        return isValidData;
    }

    /**
     * Checks only that both keys exist, not their values or the stored expiry.
     */
    public boolean isLoggedIn() {
        return PREFS().contains(AppConstants.ACCESS_TOKEN)
                && PREFS().contains(AppConstants.CUSTOMER_ID);
    }

    /**
     * Returns "" if no context is set; args are passed to the resource as format arguments.
     */
    public String getString(int resId,String... args) {
        return appContext == null ? "" : appContext.getString(resId,(Object[])args);
    }
}
