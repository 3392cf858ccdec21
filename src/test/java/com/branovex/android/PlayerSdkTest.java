/*
 * Exercises PlayerSDK through PlayerController. One test runs init without the licence libraries
 * and expects both waitForInitialization and a later open to fail. The other test checks the order
 * and de-duplication of player plugins, and that a registered plugin which claims the content is
 * the one asked to build it. The shared open helper collects errors through a listener and pumps
 * the main looper until an error or a build arrives. tearDown resets the static state that both
 * tests change.
 */
package com.branovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerSdkTest {

    /**
     * Filled by the listener that open adds; shared by every call to open within a test.
     */
    private final List<BranovexPlayerException> errors = new ArrayList<>();

    @After
    public void tearDown() {
        // TestPlugin.active and the licence gate are static and would otherwise carry over to the
        // next test.
        TestPlugin.active = false;
        LicenceGate.close();
    }

    @Test
    public void openReportsInitErrorWithoutTheLicenceLibraries() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any earlier open so that init has to load the licence libraries itself. That load
        // fails here because this class sets no instrumentedPackages.
        LicenceGate.close();
        PlayerSDK.init(app);
        // Waiting right after init, before the initializer has run, still ends in its failure.
        Throwable failure = null;
        try {
            PlayerSDK.waitForInitialization();
        } catch (Throwable t) {
            failure = t;
        }
        // The assertion message shows whatever was thrown instead, or null if nothing was.
        assertTrue(String.valueOf(failure), failure instanceof UnsatisfiedLinkError);

        open(app);
        assertEquals(1, errors.size());
        assertEquals(2, errors.get(0).getSeverity());
        assertEquals(BranovexPlayerException.TYPE_SDK_INIT_ERROR, errors.get(0).getType());
    }

    @Test
    public void laterPlayerPluginsComeFirstAndDuplicatesAreIgnored() throws Exception {
        List<String> names = new ArrayList<>();
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            names.add(plugin.getClass().getSimpleName());
        }
        // Expects ExtractorPlayerPlugin to be listed before DashPlayerPlugin.
        assertTrue(names.toString(), names.indexOf("ExtractorPlayerPlugin") < names.indexOf("DashPlayerPlugin"));
        int count = names.size();

        TestPlugin plugin = new TestPlugin();
        PlayerSDK.register(plugin);
        // Two more instances of the same class. The test expects both to be ignored, with the
        // first instance kept at the front and the list grown by one.
        PlayerSDK.register(new TestPlugin());
        PlayerSDK.register(new TestPlugin());
        assertSame(plugin, PlayerSDK.getPlayerPlugins().get(0));
        assertEquals(count + 1, PlayerSDK.getPlayerPlugins().size());

        Application app = RuntimeEnvironment.getApplication();
        LicenceGate.open(app);
        // From here isFormatSupported accepts content type 0, and open's loop waits for a build
        // instead of an error.
        TestPlugin.active = true;
        open(app);
        // The builder only records the URL, so this checks which plugin the SDK chose, not
        // playback.
        assertEquals("http://127.0.0.1:9/stream.mpd", plugin.builtUrl);
    }

    private void open(Application app) throws Exception {
        PlayerController controller = new PlayerController(app);
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException error) {
                errors.add(error);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString(SdkConsts.INTENT_URL, "http://127.0.0.1:9/stream.mpd");
        controller.open(bundle);
        // Pumps the main looper for up to 500 rounds of 10 ms, about 5 s. It stops at the first
        // error or, once TestPlugin is active, at the first build.
        for (int i = 0; i < 500 && errors.isEmpty() && (!TestPlugin.active || TestPlugin.lastBuilt == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Destroyed straight away; the test needs only the recorded error or build.
        controller.destroy();
    }

    /**
     * An app's own player plugin for DASH content, registered after the built-in ones.
     */
    static class TestPlugin implements PlayerPlugin {
        /**
         * Static, so open's loop can read them without holding the instance.
         */
        static boolean active;
        static TestPlugin lastBuilt;
        String builtUrl;

        @Override
        public PlayerModelBuilder create() {
            return new PlayerModelBuilder() {
                @Override
                public void build(@NonNull String url, @NonNull PlayerController playerController,
                                  @Nullable DrmConfiguration drmConfiguration, Callback callback) {
                    builtUrl = url;
                    lastBuilt = TestPlugin.this;
                }
            };
        }

        @Override
        public boolean isFormatSupported(int contentType, @Nullable DrmConfiguration drmConfiguration) {
            // Claims content type 0 only while active, leaving other opens to the built-in
            // plugins.
            return active && contentType == 0;
        }
    }
}
