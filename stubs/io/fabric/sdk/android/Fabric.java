// Stand-in for Fabric (io.fabric.sdk.android): keeps the kits given to with() so the Crashlytics stand-in can find its instance.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static volatile Crashlytics crashlytics;

    private Fabric() {
    }

    /**
     * Starts the given kits; afterwards the Crashlytics calls are kept by the kit given here.
     */
    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            crashlytics = kit;
        }
    }

    /**
     * The Crashlytics kit given to {@link #with}, or null before it ran.
     */
    public static Crashlytics getCrashlytics() {
        return crashlytics;
    }
}
