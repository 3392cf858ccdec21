package com.branovex.android;

import android.content.Context;

import com.branovex.android.drm.MemoryKeyStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * Test code only: puts PlayerSDK into the state its initializer leaves after the licence libraries
 * have loaded, so tests can open content behind the licence gate. Main code never does this.
 * The licence libraries also answer the customer id that the user agent carries: tests that open
 * content use {@code @Config(shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")}.
 * Robolectric makes System.loadLibrary a no-op in instrumented packages, so a test of the licence
 * gate itself (PlayerSDK.init failing) runs without instrumentedPackages.
 */
public final class LicenceGate {

    public static final String CUSTOMER_ID = "test-customer";

    /**
     * Answers the native calls of PlayerSDK in tests.
     */
    @Implements(className = "com.branovex.android.PlayerSDK", isInAndroidSdk = false)
    public static class Libraries {
        @Implementation
        protected static String getCustomerIdImpl() {
            return CUSTOMER_ID;
        }
    }

    private LicenceGate() {
    }

    /**
     * Marks the SDK as initialized for the given context.
     */
    public static void open(Context context) {
        set("ctx", context.getApplicationContext());
        set("initializerError", null);
        set("initializerCreated", true);
        set("initialized", true);
        set("DEFAULT_KEY_STORE", new MemoryKeyStore());
    }

    /**
     * Puts the SDK back into its state before init.
     */
    public static void close() {
        set("ctx", null);
        set("initializerError", null);
        set("initializerCreated", false);
        set("initialized", false);
        set("DEFAULT_KEY_STORE", null);
    }

    private static void set(String name, Object value) {
        try {
            Field field = Class.forName("com.branovex.android.PlayerSDK").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
