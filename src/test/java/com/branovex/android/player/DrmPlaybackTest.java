/*
 * Plays protected DASH content end to end under Robolectric. ContentServer serves the manifest and
 * segments, DrmTodayServer answers provisioning and licence requests on loopback, and
 * ShadowMediaDrm acts as the device's DRM. Each test opens content through a PlayerController,
 * with a DrmConfiguration in the intent bundle. Listeners count key loads and collect errors, and
 * await pumps the main looper until playback starts or an error arrives. setUp and tearDown reset
 * the licence gate, the DRM shadow and DrmUtils' static caches so that tests do not see each
 * other's results.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.sdk.oma.OmaPlugin;
import com.google.android.exoplayer.drm.DrmInitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import drmdevice.ShadowMediaDrm;
import drmtoday.DrmTodayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Protected DASH content opened with INTENT_DRM_CONFIGURATION: licences from the DRMtoday
 * stand-in on loopback, keys applied by the device's DRM stand-in, playback through PlayerController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = LicenceGate.Libraries.class,
        instrumentedPackages = "com.branovex.android")
public class DrmPlaybackTest {

    /**
     * Both assets are registered under this merchant with the same key id, so a licence for either
     * carries the content's key.
     */
    private static final String MERCHANT = "test-merchant";
    private static final UUID KEY_ID = UUID.fromString("9eb4050d-e44b-4802-932e-27d75083e266");
    /**
     * Path fragment of Widevine licence requests; used both to build a plain licence URL and to
     * count requests.
     */
    private static final String WIDEVINE_PATH = "license-proxy-widevine";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the listener and the test thread both touch it.
     */
    private final List<BranovexPlayerException> errors = Collections.synchronizedList(new ArrayList<BranovexPlayerException>());
    private final List<PlayerController> controllers = new ArrayList<>();
    /**
     * Incremented by each controller's DRM event listener; play compares it before and after.
     */
    private int keysLoaded;
    private ContentServer content;
    private DrmTodayServer drmToday;

    @Before
    public void setUp() throws Exception {
        content = new ContentServer();
        drmToday = new DrmTodayServer();
        // asset-2 is used only by the OMA test, to ask for a second rights object.
        drmToday.addAsset(MERCHANT, "asset-1", KEY_ID);
        drmToday.addAsset(MERCHANT, "asset-2", KEY_ID);
        LicenceGate.open(context);
        // A 1080p AVC decoder with no profile levels, so the video track has a decoder to find.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // The DRM shadow and DrmUtils' cached findings are static, so both are cleared before each
        // test.
        ShadowMediaDrm.reset();
        forgetDeviceDrm();
    }

    @After
    public void tearDown() throws Exception {
        // Releases every controller opened through open, including ones still playing.
        for (PlayerController controller : controllers) {
            controller.release();
        }
        drmToday.close();
        content.close();
        LicenceGate.close();
        // Cleared again afterwards, so later test classes do not inherit this class's findings.
        forgetDeviceDrm();
    }

    @Test
    public void widevineAndPlayreadyLicencesFromDrmTodayStartPlayback() throws Exception {
        // A device without its certificate is provisioned before its first licence.
        ShadowMediaDrm.unprovision(drmToday.getProvisioningUrl());
        // The merchant now requires this token, and both plays pass it.
        drmToday.setAuthToken(MERCHANT, "token");
        play(config(Drm.Widevine, "asset-1").authToken("token").get());
        play(config(Drm.Playready, "asset-1").authToken("token").get());
        // The test expects provisioning only once across both plays, and one licence request per
        // DRM, each to its own path.
        assertEquals(2, keysLoaded);
        assertEquals(1, drmToday.getRequestCount("/provisioning/"));
        assertEquals(1, drmToday.getRequestCount(WIDEVINE_PATH));
        assertEquals(1, drmToday.getRequestCount("RightsManager.asmx"));
    }

    @Test
    public void plainConfigurationPostsToItsUrlWithItsParameters() throws Exception {
        Bundle parameters = new Bundle();
        parameters.putString("dt-custom-data", Base64.encodeToString(
                "{\"userId\":\"user\",\"sessionId\":\"session\",\"merchant\":\"test-merchant\"}".getBytes(), Base64.NO_WRAP));
        // A plain DrmConfiguration with the full licence URL and a custom data parameter. The test
        // expects the SDK to post to that URL with the parameter.
        play(new DrmConfiguration(drmToday.getEnvironmentUri() + "/" + WIDEVINE_PATH + "/cenc/?specConform=true",
                false, Drm.Widevine, null, null, parameters));
        assertEquals(1, keysLoaded);
    }

    @Test
    public void offlineKeysAreStoredAndRestoredWithoutRequest() throws Exception {
        KeyStore keyStore = new SharedPreferencesKeyStore(context);
        // The offline id names the entry, for example movie-1, under which the key store keeps the
        // licence.
        DrmTodayConfiguration configuration = config(Drm.Widevine, "asset-1").offlineId("movie-1").get();
        play(configuration, keyStore);
        assertNotNull(keyStore.get("movie-1"));
        // The same configuration again. The request count of 1 below shows the key was restored
        // from the store.
        play(configuration, keyStore);
        assertEquals(2, keysLoaded);
        assertEquals(1, drmToday.getRequestCount(WIDEVINE_PATH));
    }

    @Test
    public void licenceErrorsAndExpiredKeysBecomePlayerErrors() throws Exception {
        // play still has to succeed first; the key running out during playback is then expected to
        // raise the first error, of type 18.
        drmToday.setLicenceDuration(1);
        play(config(Drm.Widevine, "asset-1").get());
        assertEquals(18, await(() -> errors.isEmpty() ? null : errors.get(0)).getType());
        drmToday.setLicenceDuration(0);
        // The licence error for an asset unknown to the server is expected to carry
        // ERROR_KEY_NOT_FOUND.
        assertEquals(DrmTodayException.ERROR_KEY_NOT_FOUND, licenceError(config(Drm.Widevine, "unknown-asset").get()));
        drmToday.setAuthToken(MERCHANT, "token");
        // A wrong token is expected to come back as ERROR_IO_ERROR.
        assertEquals(DrmTodayException.ERROR_IO_ERROR, licenceError(config(Drm.Playready, "asset-1").authToken("stolen").get()));
    }

    @Test
    public void licencePrefetchProvisionsTheDeviceFirstWithoutAController() throws Exception {
        ShadowMediaDrm.unprovision(drmToday.getProvisioningUrl());
        // Built with no controller, as when a licence is fetched ahead of playback.
        BranovexDrmSessionManager manager = BranovexDrmSessionManager.newWidevineInstance(null,
                config(Drm.Widevine, "asset-1").get(), TrackRendererPlugin.Type.Video);
        DrmInitData.Mapped initData = new DrmInitData.Mapped();
        // Init data is given by hand under the Widevine UUID, since no manifest is involved here.
        initData.put(SdkConsts.WIDEVINE_UUID, new DrmInitData.SchemeInitData("video/mp4",
                Base64.decode("AAAAQ3Bzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAACMIARIQnrQFDeRLSAKTLifXUIPiZhoNdGVzdC1tZXJjaGFudA==", 0)));
        // The assertions follow load directly, so the test expects provisioning and the licence
        // request to be finished when load returns.
        manager.load(initData, null);
        assertEquals(4, manager.getState());
        assertEquals(1, drmToday.getRequestCount("/provisioning/"));
        assertEquals(1, drmToday.getRequestCount(WIDEVINE_PATH));
    }

    @Test
    public void playreadyObjectsSkipOtherRecordsAndEscapeTheLicenceUrl() throws Exception {
        String url = "http://127.0.0.1/rightsmanager?a=1&b=<2>";
        // The licence URL includes characters that XML must escape.
        byte[] object = DrmUtils.generatePlayreadyHeader(DrmUtils.generateWidvineCencHeader(KEY_ID, MERCHANT), url);
        // A PlayReady object starts with a 4-byte length and a 2-byte record count, and its record
        // with a 2-byte type and a 2-byte length, so the UTF-16LE XML begins at byte 10.
        String header = new String(object, 10, object.length - 10, "UTF-16LE");
        org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(header)));
        // The parser unescapes the text, so equality shows the URL was escaped rather than cut or
        // dropped.
        assertEquals(url, document.getElementsByTagName("LA_URL").item(0).getTextContent());

        // A record of another type (here an empty licence store) before the header is skipped.
        java.nio.ByteBuffer withStore = java.nio.ByteBuffer.allocate(object.length + 6).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Writes the new total length, a record count of 2, and a record of type 3 whose 2-byte
        // value is 0. The original record, taken from its byte 6, follows.
        withStore.putInt(object.length + 6).putShort((short) 2).putShort((short) 3).putShort((short) 2).putShort((short) 0);
        withStore.put(object, 6, object.length - 6);
        // The key id has to come from the second record, past the first one.
        assertEquals(KEY_ID, DrmUtils.getKIDFromPlayreadySchemeData(withStore.array()));
    }

    @Test
    public void contentWithDrmTheDeviceLacksReportsError() throws Exception {
        // The device offers only Widevine, so Playready content has no DRM to use.
        ShadowMediaDrm.setSchemes(Collections.singletonMap(ShadowMediaDrm.WIDEVINE, "L3"));
        open(config(Drm.Playready, "asset-1").get(), null);
        BranovexPlayerException error = await(() -> errors.isEmpty() ? null : errors.get(0));
        assertEquals(9, error.getType());
        assertEquals(0, drmToday.getRequestCount(""));
    }

    @Test
    public void omaRegistersInstallsRoAndRetriesRefusedRoAfterReRegistering() throws Exception {
        // Registering OmaPlugin changes process-wide SDK state, which the finally block removes
        // again.
        PlayerSDK.register(new OmaPlugin());
        try {
            play(config(Drm.Oma, "asset-1").get());
            assertEquals(1, drmToday.getRequestCount("RegistrationTrigger"));
            assertEquals(1, drmToday.getRequestCount("onepassro"));
            // The rights issuer renews its keys: the next RO is refused, the device registers again.
            drmToday.renewRiContexts();
            play(config(Drm.Oma, "asset-2").get());
            assertEquals(2, keysLoaded);
            assertEquals(2, drmToday.getRequestCount("RegistrationTrigger"));
            // Three rights-object requests in all: one for asset-1, then for asset-2 the refused
            // request and its retry after registering again.
            assertEquals(3, drmToday.getRequestCount("onepassro"));
        } finally {
            // Plugins stay registered for the process: the other tests run without OMA.
            ((List<?>) staticField(PlayerSDK.class, "trackRendererPlugins"))
                    .removeIf(plugin -> plugin.getClass().getName().startsWith("com.branovex.sdk.oma."));
            ((List<?>) staticField(PlayerSDK.class, "registeredPlugins")).removeIf(drm -> drm == Drm.Oma);
            ((Map<?, ?>) staticField(UserAgent.class, "EXTRA_VALUES")).remove("Oma");
        }
    }

    /**
     * Builder preset with the server's environment URI and fixed user, session and merchant.
     */
    private DrmTodayConfiguration.Builder config(Drm drm, String assetId) {
        return new DrmTodayConfiguration.Builder(drmToday.getEnvironmentUri(), "user", "session", MERCHANT, assetId, drm);
    }

    private void play(DrmConfiguration configuration) throws Exception {
        play(configuration, null);
    }

    private void play(DrmConfiguration configuration, KeyStore keyStore) throws Exception {
        final PlayerController controller = open(configuration, keyStore);
        // Baseline, so the wait notices the key load caused by this open.
        int loaded = keysLoaded;
        // Waits until the controller is playing and a key has loaded, or until any error arrives;
        // the checks below then fail on that error.
        await(() -> controller.getPlayerState() == PlayerController.State.Playing && keysLoaded > loaded
                || !errors.isEmpty() ? true : null);
        assertEquals(Collections.emptyList(), errors);
        assertEquals(loaded + 1, keysLoaded);
    }

    private int licenceError(DrmConfiguration configuration) throws Exception {
        errors.clear();
        open(configuration, null);
        BranovexPlayerException error = await(() -> errors.isEmpty() ? null : errors.get(0));
        // Every licence failure is expected as player error type 15, with the DrmTodayException as
        // its cause.
        assertEquals(15, error.getType());
        return ((DrmTodayException) error.getCause()).getErrorCode();
    }

    private PlayerController open(DrmConfiguration configuration, KeyStore keyStore) throws Exception {
        PlayerController controller = new PlayerController(context);
        controllers.add(controller);
        if (keyStore != null) {
            controller.setKeyStore(keyStore);
        }
        // A dynamic proxy implements every PlayerListener method and records only onError;
        // returning null suits the void callbacks.
        controller.addPlayerListener((PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) {
                        errors.add((BranovexPlayerException) args[0]);
                    }
                    return null;
                }));
        // Counts each DRM event as one loaded key.
        controller.addDrmEventListener(() -> keysLoaded++);
        Bundle bundle = new Bundle();
        bundle.putString(SdkConsts.INTENT_URL, content.url("/drm/protected.mpd"));
        bundle.putParcelable(SdkConsts.INTENT_DRM_CONFIGURATION, configuration);
        bundle.putBoolean(SdkConsts.INTENT_START_PLAYING, true);
        controller.open(bundle);
        return controller;
    }

    private static <T> T await(Callable<T> condition) throws Exception {
        // Gives up after 20 s, advancing the main looper 10 ms at a time while real threads keep
        // running.
        long end = System.currentTimeMillis() + 20000;
        T result;
        // A null result means not yet; any other value ends the wait and is returned.
        while ((result = condition.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return result;
    }

    /** DrmUtils keeps what it learnt of the device's DRM for the process; each test starts anew. */
    private static void forgetDeviceDrm() throws Exception {
        for (String name : new String[] {"supportedDrmCached", "deviceSecurityLevel"}) {
            Field field = DrmUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null owner object works here because both fields are static.
            field.set(null, null);
        }
    }

    /**
     * Reads a private static field by name; throws NoSuchFieldException if the field is renamed.
     */
    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
