/*
 * Plugs crash reporting into the SDK: when register runs, it logs a message and adds a new
 * Crashlytics-backed reporter to Crashlog.
 */
package com.branovex.sdk.crashlytics;

import android.util.Log;

import com.branovex.analytics.Crashlog;
import com.branovex.android.Plugin;

public class CrashlyticsPlugin extends Plugin {

    private static final String TAG = "CrashlyticsPlugin";

    @Override
    protected void register()
    {
        Log.i(TAG, "Registering Crashlytics reporter");
        Crashlog.addReporter(new CrashlyticsReporter());
    }
}
