/*
 * Tests the OMA session manager against a loopback DRMtoday server. setUp starts the server with
 * one asset for the merchant, opens the licence gate and builds the manager from a DRMtoday
 * configuration and a new PlayerController; tearDown closes the server and the gate. The tests
 * check the manager's state after close-then-load and after an open, close, open, close sequence
 * whose background tasks are held back and run by hand.
 */
package com.branovex.sdk.oma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.branovex.android.LicenceGate;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import drmtoday.DrmTodayServer;

/**
 * The OMA session manager's licence fetches and the life of its agent instance, against the
 * DRMtoday stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
public class OmaDrmSessionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DrmTodayServer drmToday;
    private OmaDrmSessionManager manager;

    @Before
    public void setUp() throws Exception {
        drmToday = new DrmTodayServer();
        // The manager's configuration below names this merchant and asset, so licence requests
        // reach it.
        drmToday.addAsset("test-merchant", "asset-1", UUID.fromString("9eb4050d-e44b-4802-932e-27d75083e266"));
        LicenceGate.open(context);
        manager = new OmaDrmSessionManager(new DrmTodayConfiguration.Builder(drmToday.getEnvironmentUri(), "user",
                "session", "test-merchant", "asset-1", Drm.Oma).get(), new PlayerController(context));
    }

    @After
    public void tearDown() throws Exception {
        drmToday.close();
        LicenceGate.close();
    }

    @Test
    public void loadAfterCloseFetchesTheLicence() throws Exception {
        // The manager is closed before any load; the load must still fetch the licence rather than
        // stay closed.
        manager.close();
        manager.load(null, null);
        // The state number is the one the manager reports after a fetch completed on this path.
        assertEquals(4, manager.getState());
    }

    @Test
    public void closeAfterReopeningStopsTheNewFetch() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test decides when each fetch runs
        // relative to the closes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        manager.open();
        manager.close();
        manager.open();
        // The first task ends cancelled before the second has run; then the manager is closed.
        shadowOf(Looper.getMainLooper()).idle();
        manager.close();
        // Both fetches run only after the last close; the final state shows what a fetch does
        // after its manager has been closed.
        for (Runnable task : queued) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getState());
    }
}
