/*
 * Static helpers that report device identity and description. The identity lookups read the
 * Context held by AppDB, so AppDB.initAPI must run first; getDeviceID, getAndroidID and
 * getDeviceUUID catch any exception, log it through AppLog.e and return "" instead. Model, name
 * and OS version come from Build constants or fixed text.
 */
package com.lorritro.primetime.app;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class AppDevice {
    private static final String TAG = AppDevice.class.getSimpleName();
    public static String getDeviceID() {
        String deviceID = "";
        try {
            TelephonyManager tm = (TelephonyManager) AppDB.getInstance().getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a missing permission, leaves the "" result.
            deviceID = tm.getDeviceId();
        } catch (Exception e) {
            AppLog.e(TAG,TAG, e);
        }
        return deviceID;
    }
    public static String getAndroidID() {
        String androidId = "";
        try {
            ContentResolver resolver = AppDB.getInstance().getAppContext().getContentResolver();
            androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AppLog.e(TAG,TAG, e);
        }
        return androidId;
    }

    /**
     * Returns the same value for the same three inputs; if any of them is null, hashCode throws
     * and the result is "".
     */
    public static String getDeviceUUID() {
        String uuid = "";
        try {
            Context context = AppDB.getInstance().getAppContext();
            // use hardware information  to create a quasi-unique ID
            final TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String deviceId, serialNumber, androidId;

            deviceId = tm.getDeviceId();
            serialNumber = tm.getSimSerialNumber();
            androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // The high bits come from the Android ID hash, the low bits from the device id hash
            // shifted up 32 with the serial hash, taken unsigned, ORed in.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | (serialNumber.hashCode() & 0xffffffffL));
            uuid =  deviceUuid.toString();
        } catch (Exception e) {
            AppLog.e(TAG, TAG, e);
        }
        return uuid;
    }

    /**
     * The startsWith check is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1",
     * while model "acme X1" gives "Acme X1" with no repeated maker.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String getDeviceName(){
        // Fixed text, independent of the hardware.
        return "GMMZ Box";
    }

    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Upper-cases only the first character and returns the string unchanged if it already starts
     * upper-case; null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }
}
