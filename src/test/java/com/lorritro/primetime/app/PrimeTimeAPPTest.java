/*
 * Checks what PrimeTimeAPP sets up when Robolectric creates the application. That covers the app
 * context shared with AppDB, the CacheData and Crashlytics singletons, and the player SDK's user
 * agent, HTTP data source, OMA DRM plugin and subtitle preview builder. The licence libraries are
 * shadowed and the SDK's package is instrumented, so the SDK's start can be observed without them.
 */
package com.lorritro.primetime.app;

import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.network.UserAgent;
import com.crashlytics.android.Crashlytics;
import com.lorritro.primetime.helper.cash.CacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
public class PrimeTimeAPPTest {

    @Test
    public void bootsTheDataLayerCrashlyticsAndTheSdkWithItsPlugins() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), PrimeTimeAPP.getAppContext());
        assertSame(PrimeTimeAPP.getAppContext(), AppDB.getInstance().getAppContext());
        assertNotNull(CacheData.getInstance());
        assertNotNull(Crashlytics.getInstance());

        // The licence libraries are not there: the SDK does not start.
        try {
            PlayerSDK.waitForInitialization();
            fail();
        } catch (Throwable expected) {
        }

        String userAgent = new UserAgent().toString();
        // The user agent is passed as the assertion message, so a failing check prints the whole
        // string.
        assertTrue(userAgent, userAgent.contains("User-Agent/PrimeTimeSTB") && userAgent.contains("Oma/Production"));
        // The builder's package shows which HTTP stack the boot registered for the SDK.
        assertTrue(PlayerSDK.HTTP_DATASOURCE_BUILDER.getClass().getName().startsWith("com.branovex.sdk.okhttp."));
        assertTrue(PlayerSDK.isPluginRegistered(Drm.Oma));
        assertTrue(PlayerSDK.SUBTITLE_PREVIEW_BUILDER.getClass().getName().startsWith("com.branovex.sdk.subtitles."));
    }
}
