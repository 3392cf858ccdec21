package com.branovex.android.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.branovex.android.PlayerSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * This util computes our user agent string
 */
public class UserAgent {


    /**
     * SEPARATOR follows every key/value pair, and EQUAL joins the key to its value.
     */
    private static final String SEPARATOR = " ";
    private static final String EQUAL = "/";

    private static final String BRANOVEX_SDK = "branoVexAndroidSDK";
    private static final String EXO_VERSION = "ExoPlayerLib";
    private static final String DEVICE_ID = "Device";
    private static final String API_LEVEL = "Api";
    private static final String CUSTOMER_ID = "Customer";
    private static final String MODEL = "Model";
    private static final String UNAVAILABLE = "UNAVAILABLE";

    /**
     * This map will be filled, when the {@link #register(String, String)} method is used in this class.
     */
    private static final Map<String, String> EXTRA_VALUES = new HashMap<>();

    /**
     * To register or unregister new values which will be hooked into the user agent.
     * @param key key to be used. must not be NULL.
     * @param value value to be used. If <code>null</code>, the key-value pair will be removed.
     */
    public static void register(@NonNull final String key, @NonNull final String value) {
        // EXTRA_VALUES is a static, unsynchronized HashMap shared by all instances, and its pairs
        // appear in no fixed order.
        if(key == null) {
            throw new NullPointerException("NULL key can not be registered");
        }
        if(value != null) {
            EXTRA_VALUES.put(key, value);
        } else if(EXTRA_VALUES.containsKey(key)) {
             EXTRA_VALUES.remove(key);
        }
    }

    @Override
    public String toString() {
        StringBuilder extensionText = new StringBuilder();
        extensionText.append(model());
        extensionText.append(apiVersion());
        extensionText.append(exoVersion());
        extensionText.append(customerId());
        extensionText.append(deviceId());
        for(Map.Entry<String, String> entry: EXTRA_VALUES.entrySet()) {
            extensionText.append(encode(entry.getKey(), entry.getValue()));
        }
        // The trim drops the trailing separator. For example, "branoVexAndroidSDK/3.1.1
        // (Model/Nexus_5 Api/23 ExoPlayerLib/1.5.6 Customer/<id> Device/<id>)".
        return versionName() + "(" + extensionText.toString().trim() + ")";
    }

    private String encode(final String key, final String value) {
        // Only literal spaces become underscores; other whitespace and "/" pass through unchanged.
        // A null value throws a NullPointerException.
        return key.replaceAll(" ", "_") + EQUAL + value.replaceAll(" ", "_") + SEPARATOR;
    }

    private String versionName() {
        return encode(BRANOVEX_SDK, "3.1.1");
    }

    private String exoVersion() {
        return encode(EXO_VERSION, "1.5.6");
    }

    @SuppressLint("HardwareIds")
    private String deviceId() {
        String extension;
        try {
            // Any failure, including a null context or a null ANDROID_ID reaching encode, yields
            // Device/UNAVAILABLE.
            String androidId = Settings.Secure.getString(PlayerSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            extension = encode(DEVICE_ID, androidId);
        } catch (Throwable e) {
            extension = encode(DEVICE_ID, UNAVAILABLE);
        }
        return extension;
    }

    private String model() {
        return encode(MODEL, Build.MODEL);
    }

    private String apiVersion() {
        return encode(API_LEVEL, Integer.toString(Build.VERSION.SDK_INT));
    }

    private String customerId() {
        return encode(CUSTOMER_ID, PlayerSDK.getCustomerId());
    }

}
