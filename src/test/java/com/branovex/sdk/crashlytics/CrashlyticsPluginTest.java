/*
 * Checks that the Crashlytics plugin passes SDK errors and Crashlog keys to Crashlytics. The test
 * clears Crashlog's static reporter list, starts Fabric, registers the plugin and runs
 * PlayerSDK.init with the licence gate closed so initialisation fails. It then checks the recorded
 * exception, its message, the URL key set when content is opened, and typed keys. The exceptions,
 * messages and keys fields of the Crashlytics object hold what reached it.
 */
package com.branovex.sdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.branovex.analytics.Crashlog;
import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.fabric.sdk.android.Fabric;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashlyticsPluginTest {

    /**
     * Started as the app starts it: Fabric, the plugin, then PlayerSDK.init, whose licence
     * libraries are missing; then content is opened.
     */
    @Test
    public void crashlogReachesCrashlytics() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reporters stay registered for the whole sandbox: start from none, as a fresh process does.
        java.lang.reflect.Field reporters = Crashlog.class.getDeclaredField("CONNECTIONS");
        // The list is private static, so reflection is the only way to empty it.
        reporters.setAccessible(true);
        ((java.util.List<?>) reporters.get(null)).clear();
        Crashlytics crashlytics = new Crashlytics();
        Fabric.with(context, crashlytics);
        PlayerSDK.register(new CrashlyticsPlugin());
        LicenceGate.close();
        try {
            PlayerSDK.init(context);
            // Initialisation reports its failure asynchronously; this waits up to about five
            // seconds for the first exception.
            for (int i = 0; i < 100 && crashlytics.exceptions.isEmpty(); i++) {
                Thread.sleep(50);
            }
            Throwable error = null;
            try {
                // Rethrows the initialisation failure; the throwable is kept so it can be
                // compared, by identity, with the one Crashlytics received.
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                error = e;
            }
            assertEquals(1, crashlytics.exceptions.size());
            assertSame(error, crashlytics.exceptions.get(0));
            assertEquals("[PlayerSDK] Error while initializing the Player SDK: " + error.getMessage(),
                    crashlytics.messages.get(0));

            Bundle bundle = new Bundle();
            bundle.putString("INTENT_URL", "http://127.0.0.1:9/movie.mpd");
            // Opening a bundle is enough to record its URL as a key, even though nothing is served
            // there.
            new PlayerController(context).open(bundle);
            assertEquals("http://127.0.0.1:9/movie.mpd", crashlytics.keys.get(Crashlog.KEY_URL));

            // Each typed value keeps its type.
            Crashlog.set(Crashlog.KEY_VIDEO_BITRATE, 800000);
            Crashlog.set(Crashlog.KEY_POSITION, 1500L);
            assertEquals(800000, crashlytics.keys.get(Crashlog.KEY_VIDEO_BITRATE));
            // The long position is read back as the double 1500.0, while the int bitrate compares
            // equal to an Integer.
            assertEquals(1500.0, crashlytics.keys.get(Crashlog.KEY_POSITION));
        } finally {
            LicenceGate.close();
        }
    }
}
