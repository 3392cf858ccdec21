package com.branovex.android;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Registers this installation of the SDK once it has been initialized. Runs on the main thread,
 * only after the licence libraries have loaded. The registration itself belongs to the licence
 * libraries, which are not part of this source tree; this side only records it.
 */
class RegistrationController {

    private static final String TAG = "RegistrationController";

    private final boolean enabled;

    RegistrationController(boolean enabled) {
        this.enabled = enabled;
    }

    void register(@Nullable Context context) {
        if (enabled && context != null) {
            Log.i(TAG, "Registered SDK " + PlayerSDK.getVersion() + " for " + context.getPackageName());
        }
    }
}
