/*
 * Checks that each manifest plugin turns a DASH, HLS or Smooth Streaming manifest fetched from a
 * local ContentServer into the expected video qualities, audio and subtitle tracks, durations and
 * DRM init data. setUp registers one H.264 decoder with the shadow codec list before the
 * PlayerController is built. It also attaches a listener that keeps only severity-2 errors in the
 * shared errors list. Tests either go through open, which sets the controller's HD setting and
 * waits for tracks or an error, or call a plugin's builder directly through build. Both paths rely
 * on waitFor, which runs the main looper in 10 ms steps so that asynchronous loads can finish.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.branovex.android.LicenceGate;
import com.branovex.android.SdkConsts;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The DASH, HLS and Smooth Streaming plugins build their player model from manifests served on
 * loopback, on a 1920x1080 display whose device decodes H.264 up to 1920x1080.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1920dp-h1080dp-mdpi", shadows = LicenceGate.Libraries.class,
        instrumentedPackages = "com.branovex.android")
public class ManifestPluginsTest {

    /**
     * Expected scheme-specific payload of the PSSH box that the DASH manifest carries for
     * SdkConsts.WIDEVINE_UUID, compared byte for byte after PsshAtomUtil strips the box header.
     */
    private static final byte[] WIDEVINE_HEADER = {8, 1, 18, 16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the proxy listener from setUp. open asserts that it stays empty, and build
     * compares its size before and after a build to tell that the build failed.
     */
    private final List<BranovexPlayerException> errors = new ArrayList<>();
    /**
     * Created for each test in setUp and closed in tearDown; url(path) gives the loopback address
     * that the controller and plugins fetch from.
     */
    private ContentServer server;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
        // The gate is opened before the PlayerController is built and closed last in tearDown,
        // after the controller is released.
        LicenceGate.open(context);
        // H.264 High at level 4: up to 1920x1080.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        // The decoder is registered before the controller exists, so the plugins see exactly this
        // one decoder. Its 1920x1080 format and level are what exclude the 2160p representation in
        // the DASH test.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        controller = new PlayerController(context);
        // A dynamic proxy implements PlayerListener with one handler, so only onError needs code.
        // Returning null is fine for void callbacks, but it would throw NullPointerException if
        // the interface had a callback returning a primitive.
        controller.addPlayerListener((PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerListener.class}, (proxy, method, args) -> {
                    // Severity 2: the content cannot be played (segment download errors are 1).
                    if (method.getName().equals("onError") && ((BranovexPlayerException) args[0]).getSeverity() == 2) {
                        errors.add((BranovexPlayerException) args[0]);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        // Teardown reverses setUp: controller first, then server, then gate.
        controller.release();
        server.close();
        LicenceGate.close();
    }

    @Test
    public void dashManifestGivesQualitiesTracksAndDuration() throws Exception {
        open("/manifests/dash.mpd");

        // 2160p is bigger than the display and the decoder; the rest is sorted by bitrate.
        assertQualities(controller.getVideoTracks().get(0).getQualities(), "1920x1080", "1280x720", "640x360");
        // 90000000 µs is a 90 s presentation.
        assertEquals(90000000L, controller.getVideoTracks().get(0).getDurationUs());
        List<AudioTrack> audio = controller.getAudioTracks();
        assertEquals(2, audio.size());
        // Codecs and sampling rate come from the adaptation set; "F801" is a Dolby channel mask.
        assertAudio(audio.get(0), "en", "mp4a.40.2", 48000, 2);
        assertAudio(audio.get(1), "de", "ec-3", 48000, 6);
        SubtitleTrack subtitles = controller.getSubtitleTracks().get(0);
        assertEquals("fr", subtitles.getLanguage());
        assertEquals("text/vtt", subtitles.getMimeType());
    }

    @Test
    public void liveDashRangeFollowsTheServerClockOfItsUtcTiming() throws Exception {
        open("/manifests/live.mpd");
        // A live manifest reports -1 as its track duration.
        assertEquals(-1L, controller.getVideoTracks().get(0).getDurationUs());

        // getBounds gives {start, end} in milliseconds; the test waits until the end is positive
        // before reading the window.
        waitFor(() -> controller.getChunkEventListener().getBounds()[1] > 0);
        long[] bounds = controller.getChunkEventListener().getBounds();
        // The server is 100 s past the availability start; 30 s live edge latency, 60 s time shift.
        assertTrue(bounds[1] + " ms", bounds[1] >= 70000 && bounds[1] < 75000);
        // With a 60 s time shift the start is end minus 60000 ms, allowed to differ by 1 ms.
        assertEquals(60000, bounds[1] - bounds[0], 1);
    }

    @Test
    public void hlsMasterPlaylistGivesQualitiesSubtitlesAndDuration() throws Exception {
        open("/manifests/master.m3u8");

        // The audio-only variant has no resolution, so it is no video quality.
        assertQualities(controller.getVideoTracks().get(0).getQualities(), "1280x720", "640x360");
        SubtitleTrack subtitles = controller.getSubtitleTracks().get(0);
        assertEquals("English", subtitles.getName());
        assertEquals("en", subtitles.getLanguage());
        // The duration is the first variant's media playlist: 10 + 10 + 5.5 s.
        waitFor(() -> controller.getDuration() > 0);
        // 10 + 10 + 5.5 s is 25.5 s, which is 25500000 µs.
        assertEquals(25500000L, controller.getDuration());
    }

    @Test
    public void smoothStreamingManifestGivesQualitiesTracksAndDuration() throws Exception {
        open("/manifests/Manifest");

        assertQualities(controller.getVideoTracks().get(0).getQualities(), "1280x720", "640x360");
        // 60000000 µs is a 60 s presentation.
        assertEquals(60000000L, controller.getVideoTracks().get(0).getDurationUs());
        List<AudioTrack> audio = controller.getAudioTracks();
        assertEquals("audio_eng", audio.get(0).getName());
        assertAudio(audio.get(0), "eng", "mp4a.40.2", 48000, 2);
        assertEquals("audio_deu", audio.get(1).getName());
        assertAudio(audio.get(1), "deu", "mp4a.40.5", 44100, 2);
        SubtitleTrack subtitles = controller.getSubtitleTracks().get(0);
        assertEquals("textstream_eng", subtitles.getName());
        assertEquals("eng", subtitles.getLanguage());
    }

    @Test
    public void protectedManifestsYieldSchemeDataAndNoHdWithoutPlaybackState() throws Exception {
        // The plugin's builder is called directly through build, so controller.open and its HD
        // setting are not involved; element 0 is the model and element 1 the renderer containers.
        Object[] dash = build(new DashPlayerPlugin(), "/manifests/dash.mpd");
        // Without a playback state HD is not allowed: only 640x360 is left.
        assertQualities(((PlayerModel) dash[0]).getVideoTracks().get(0).getQualities(), "640x360");
        // The first container's initDataProvider yields DrmInitData keyed by scheme UUID.
        DrmInitData dashInitData = ((TrackRendererPlugin.TrackRendererContainer[]) dash[1])[0].initDataProvider
                .loadInitData();
        // parseSchemeSpecificData returns the payload inside the PSSH box for the given UUID.
        assertArrayEquals(WIDEVINE_HEADER, PsshAtomUtil.parseSchemeSpecificData(
                dashInitData.get(SdkConsts.WIDEVINE_UUID).data, SdkConsts.WIDEVINE_UUID));
        byte[] playReadyObject = dashInitData.get(SdkConsts.PLAYREADY_UUID).data;
        // The PLAYREADY_UUID entry is kept as raw bytes; decoded as UTF-16LE, its text must
        // contain the WRMHEADER element.
        assertTrue(new String(playReadyObject, "UTF-16LE").contains("<WRMHEADER"));

        Object[] hls = build(new HlsPlayerPlugin(), "/manifests/master.m3u8");
        assertQualities(((PlayerModel) hls[0]).getVideoTracks().get(0).getQualities(), "640x360");

        Object[] ss = build(new SmoothStreamingPlayerPlugin(), "/manifests/Manifest");
        DrmInitData ssInitData = ((TrackRendererPlugin.TrackRendererContainer[]) ss[1])[0].initDataProvider
                .loadInitData();
        // The Smooth Streaming plugin must yield the same object that DASH gave, here wrapped in a
        // PSSH box, and must give no Widevine entry.
        assertArrayEquals(playReadyObject, PsshAtomUtil.parseSchemeSpecificData(
                ssInitData.get(SdkConsts.PLAYREADY_UUID).data, SdkConsts.PLAYREADY_UUID));
        assertNull(ssInitData.get(SdkConsts.WIDEVINE_UUID));
    }

    @Test
    public void prescannedPeriodBaseUrlsStayWithTheirPeriods() throws Exception {
        // One adaptation set with 2 s segments numbered from 1. It is reused in both periods so
        // that only the BaseURL elements differ.
        String set = "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"2000\""
                + " startNumber=\"1\" media=\"$Number$.m4s\"/><Representation id=\"v\" bandwidth=\"1\"/></AdaptationSet>";
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\">"
                + "<BaseURL>http://cdn.test/</BaseURL><Period duration=\"PT4S\">" + set + "</Period>"
                + "<Period duration=\"PT4S\"><BaseURL>b/</BaseURL><BaseURL>c/</BaseURL>" + set + "</Period></MPD>";
        // The manifest is parsed directly, with no server or player involved; the origin URL is
        // never requested.
        com.google.android.exoplayer.dash.mpd.MediaPresentationDescription manifest = new MPDParser(true)
                .parse("http://origin.test/x.mpd", new java.io.ByteArrayInputStream(mpd.getBytes("UTF-8")));
        assertEquals("http://cdn.test/1.m4s", segmentUri(manifest, 0));
        assertEquals("http://cdn.test/b/1.m4s", segmentUri(manifest, 1));
    }

    /**
     * URI of segment number 1 in the first representation of the first adaptation set of the given
     * period.
     */
    private static String segmentUri(com.google.android.exoplayer.dash.mpd.MediaPresentationDescription manifest, int period) {
        return manifest.getPeriod(period).adaptationSets.get(0).representations.get(0).getSegmentUri(1).getUri().toString();
    }

    @Test
    public void manifestThatFailsToParseReportsError() throws Exception {
        // The same unparseable file goes through all three plugins, and each build returns once
        // the error count rises.
        build(new DashPlayerPlugin(), "/manifests/broken.mpd");
        build(new HlsPlayerPlugin(), "/manifests/broken.mpd");
        build(new SmoothStreamingPlayerPlugin(), "/manifests/broken.mpd");

        // Only severity-2 errors reach the list, so three entries means each plugin reported its
        // failure as fatal.
        assertEquals(3, errors.size());
        for (BranovexPlayerException error : errors) {
            assertEquals(BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED, error.getType());
        }
    }

    private void open(String path) throws Exception {
        // Called before open, so the setting is in place for the model that open builds.
        controller.setHdPlaybackEnabled(2);
        controller.open(new PlaybackState(server.url(path), 0, false));
        // Waits for whichever comes first, an error or video tracks. Comparing with an empty list
        // makes a failure print the collected errors.
        waitFor(() -> !errors.isEmpty() || !controller.getVideoTracks().isEmpty());
        assertEquals(new ArrayList<>(), errors);
    }

    /**
     * Runs the plugin's builder as PlayerController does; returns the model and renderers, or null
     * when the builder reported an error instead.
     */
    private Object[] build(PlayerPlugin plugin, String path) throws Exception {
        // An array lets the callback lambda store the model and containers, because locals
        // captured by a lambda must be effectively final.
        final Object[] result = new Object[2];
        // Snapshot of the error count so that earlier errors do not end the wait at once. In the
        // broken-manifest test the second build starts at 1 and waits for 2.
        int errorCount = errors.size();
        plugin.create().build(server.url(path), controller, null, (model, containers) -> {
            result[0] = model;
            result[1] = containers;
        });
        waitFor(() -> result[0] != null || errors.size() > errorCount);
        // Null means the builder reported an error instead of calling back.
        return result[0] == null ? null : result;
    }

    private static void assertQualities(List<VideoTrackQuality> qualities, String... sizes) {
        // Each quality becomes "WxH", so the assertion checks both the sizes and their order.
        List<String> actual = new ArrayList<>();
        for (VideoTrackQuality quality : qualities) {
            actual.add(quality.getWidth() + "x" + quality.getHeight());
        }
        assertEquals(Arrays.asList(sizes), actual);
    }

    private static void assertAudio(AudioTrack track, String language, String codecs, int samplingRate, int channels) {
        assertEquals(language, track.getLanguage());
        assertEquals(codecs, track.getCodecs());
        // Compared as floats with zero tolerance, so 44100 must match exactly.
        assertEquals(samplingRate, track.getAudioSamplingRate(), 0f);
        assertEquals(channels, track.getAudioChannels());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time deadline, checked before each step.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the main looper's clock 10 ms forward and runs the tasks that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A real sleep gives background loader threads, which the looper does not drive, time
            // to progress.
            Thread.sleep(10);
        }
    }
}
