/*
 * Exercises PlayerController end to end with content from a local ContentServer. It covers DASH,
 * HLS, Smooth Streaming, MP4 and zipped DASH playback, quality and track selection, volume and
 * speed, saved-state round trips, request parameters, fatal errors, secondary displays, and
 * handing the controller to PlayerService for background play. Each test opens a Bundle from
 * state, which holds only INTENT_URL, and adds further INTENT_ keys as needed. Recorder collects
 * states, errors, seek ranges and positions. The state(...) conditions fail at once on any
 * recorded error, while error(...) waits for a fatal one. Some tests build a new controller
 * partway through, and tearDown destroys whichever one is current.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.analytics.Analytics;
import com.branovex.analytics.AnalyticsEvent;
import com.branovex.android.LicenceGate;
import com.branovex.android.downloader.ContainerUtils;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opens content served on loopback through PlayerController, behind the licence gate. The class
 * runs in a sandbox of its own (the second instrumented package), so no plugin that another test
 * class registers for the process is in PlayerSDK here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LicenceGate.Libraries.class,
        instrumentedPackages = {"com.branovex.android", "com.branovex.analytics"}, qualifiers = "w1920dp-h1080dp-mdpi")
public class PlayerControllerTest {

    private ContentServer server;
    private PlayerController controller;
    // Shared by every controller a test creates; tests clear its states before reopening so that
    // an earlier Playing does not satisfy the next wait.
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenceGate.open(app);
        server = new ContentServer();
        Decoders.add("video/avc", "audio/mp4a-latm");
        controller = new PlayerController(app);
        controller.addPlayerListener(recorder);
    }

    @After
    public void tearDown() {
        // The controller is null when setUp failed before building it.
        if (controller != null) {
            controller.destroy();
        }
        server.close();
        LicenceGate.close();
    }

    @Test
    public void dashPlaysSeeksPausesAndEnds() throws Exception {
        final List<AnalyticsEvent> events = new ArrayList<>();
        // The connection receives analytics events; the first one must be the stream-open event
        // carrying the manifest URL as its path.
        Analytics.addConnection(events::add);
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        // Preparing is the first state reported after open.
        assertEquals(PlayerController.State.Preparing, recorder.states.get(0));
        // Worked: 6000000 µs is 6 s, which matches the seek range of 0 to 6000 ms asserted below.
        assertEquals(6000000, controller.getDuration());
        assertEquals(2, controller.getVideoQualities().size());
        waitFor(() -> !recorder.seekRanges.isEmpty());
        assertEquals(0, recorder.seekRanges.get(0)[0]);
        assertEquals(6000, recorder.seekRanges.get(0)[1]);
        assertEquals("player_stream_open", events.get(0).getType());
        assertEquals(server.url("/dash/stream.mpd"), events.get(0).getAttributes().get("path"));

        controller.setSpeed(2f);
        controller.setVolume(0.5f);
        // 1500 ms of clock at speed 2 should cover at least 1000000 µs, a deliberately loose
        // bound.
        play(1500);
        assertTrue(controller.getPosition() >= 1000000);
        assertTrue(!recorder.positions.isEmpty());
        controller.pause();
        waitFor(state(PlayerController.State.Pausing));
        controller.setPosition(5000000);
        // While paused, setPosition is visible through getPosition at once, before the player
        // reports back.
        assertEquals(5000000, controller.getPosition());
        controller.play();
        // The state condition also asserts on every poll that no error was recorded.
        waitFor(state(PlayerController.State.Finished));
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void videoQualitiesFollowManualInitialAndAutomaticChoiceAndHdPolicy() throws Exception {
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        List<VideoTrackQuality> qualities = controller.getVideoQualities();
        // The list is ordered highest first, so index 1 is the 360p quality.
        assertEquals(1080, qualities.get(0).getHeight());
        controller.setVideoQuality(qualities.get(1));
        // A manual choice reports mode -2; after setVideoQuality(null) the mode is -1.
        assertEquals(-2, controller.getVideoQualityMode());
        waitFor(quality(360));
        Bundle saved = new Bundle();
        assertTrue(controller.saveState(saved));
        // The saved initial quality is the chosen entry's index in the list.
        assertEquals(1, saved.getInt("INTENT_INITIAL_VIDEO_QUALITY"));
        controller.setVideoQuality(null);
        assertEquals(-1, controller.getVideoQualityMode());
        controller.destroy();

        // a new controller starts on the saved quality and keeps it
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.addPlayerListener(recorder);
        recorder.states.clear();
        // open takes the Bundle that saveState filled, with no URL added here.
        controller.open(saved);
        waitFor(playing());
        waitFor(quality(360));
        assertEquals(-2, controller.getVideoQualityMode());
        controller.destroy();

        // 1000 asks for the highest quality
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.addPlayerListener(recorder);
        recorder.states.clear();
        Bundle highest = state(server.url("/dash/stream.mpd"));
        highest.putInt("INTENT_INITIAL_VIDEO_QUALITY", 1000);
        controller.open(highest);
        waitFor(quality(1080));
        // release rather than destroy, because this same controller is opened again below.
        controller.release();

        Bundle noHd = state(server.url("/dash/stream.mpd"));
        // With this filter value only the 360p quality remains.
        noHd.putInt("INTENT_HD_CONTENT_FILTER", 0x20);
        recorder.states.clear();
        controller.open(noHd);
        waitFor(playing());
        assertEquals(1, controller.getVideoQualities().size());
        assertEquals(360, controller.getVideoQualities().get(0).getHeight());
    }

    @Test
    public void initialQualityPlaysItsFirstMediaSegment() throws Exception {
        Bundle bundle = state(server.url("/dash/init.mpd"));
        bundle.putInt("INTENT_INITIAL_VIDEO_QUALITY", 1000);
        controller.open(bundle);
        waitFor(() -> server.requests().stream().anyMatch(request -> request.path.endsWith("/1.m4s")));
        List<String> paths = new ArrayList<>();
        server.requests().forEach(request -> paths.add(request.path));
        // The 1080p init segment must be requested immediately before its first media segment,
        // with no other request between them.
        assertEquals(paths.toString(), paths.indexOf("/dash/v1080/init.m4s") + 1, paths.indexOf("/dash/v1080/1.m4s"));
    }

    @Test
    public void volumeHoldsThroughSpeedChangesAndASavedState() throws Exception {
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        controller.setVolume(0.25f);
        controller.setSpeed(2f);
        // While the speed is 2 the renderer's volume reads 0. Back at speed 1 it returns to 0.25,
        // so the chosen volume outlives the speed change.
        waitFor(() -> audioRendererVolume() == 0f);
        controller.setSpeed(1f);
        waitFor(() -> audioRendererVolume() == 0.25f);
        controller.destroy();

        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.addPlayerListener(recorder);
        Bundle saved = state(server.url("/dash/stream.mpd"));
        saved.putFloat("INTENT_AUDIO_VOLUME", 0.2f);
        controller.open(saved);
        // Before the renderers arrive the volume is kept, and applied once they do.
        controller.setVolume(0.3f);
        controller.setSpeed(1f);
        waitFor(() -> audioRendererVolume() == 0.3f);
        assertEquals(0.3f, controller.getVolume(), 0f);
    }

    @Test
    public void keptInitialQualityIsManualOnlyWhileItHolds() {
        // Two formats: index 0 is 720p and index 1 is 360p.
        com.google.android.exoplayer.chunk.Format[] formats = {
                new com.google.android.exoplayer.chunk.Format("hd", "video/mp4", 1280, 720, 25, -1, -1, 2000000, null, null),
                new com.google.android.exoplayer.chunk.Format("sd", "video/mp4", 640, 360, 25, -1, -1, 500000, null, null)};
        VideoQualitySelector selector = new VideoQualitySelector();
        selector.setInitialFormat(1, true);
        assertTrue(selector.isManualSelection());
        // One evaluation with an empty queue at position 0 must leave the kept initial choice
        // manual.
        selector.evaluate(new ArrayList<>(), 0, formats, new com.google.android.exoplayer.chunk.FormatEvaluator.Evaluation());
        assertTrue(selector.isManualSelection());
        // setFormat(-1) hands the choice back to automatic selection.
        selector.setFormat(-1);
        assertFalse(selector.isManualSelection());

        // An initial index outside the list ends the initial phase with nothing chosen.
        selector = new VideoQualitySelector();
        selector.setInitialFormat(5, true);
        selector.evaluate(new ArrayList<>(), 0, formats, new com.google.android.exoplayer.chunk.FormatEvaluator.Evaluation());
        assertFalse(selector.isManualSelection());
    }

    @Test
    public void statesEqualWhateverTheirPlayFlagHashAlike() {
        // Same URL and position, with different play flags.
        PlaybackState playing = new PlaybackState("http://127.0.0.1/a.mpd", 5, true);
        PlaybackState paused = new PlaybackState("http://127.0.0.1/a.mpd", 5, false);
        assertEquals(playing, paused);
        assertEquals(playing.hashCode(), paused.hashCode());
    }

    /** The volume the audio renderer plays at, or -1 before there is one. */
    private float audioRendererVolume() throws Exception {
        // The private field "renderer" and ExoPlayer's "volume" field are read by reflection;
        // renaming either makes this helper throw NoSuchFieldException.
        java.lang.reflect.Field renderers = PlayerController.class.getDeclaredField("renderer");
        renderers.setAccessible(true);
        Object[] renderer = (Object[]) renderers.get(controller);
        if (renderer == null || renderer[PlayerController.AUDIO_RENDERER] == null) {
            // -1 never equals a volume the tests wait for, so waits keep polling until the audio
            // renderer exists.
            return -1;
        }
        java.lang.reflect.Field volume = com.google.android.exoplayer.MediaCodecAudioTrackRenderer.class.getDeclaredField("volume");
        volume.setAccessible(true);
        return volume.getFloat(renderer[PlayerController.AUDIO_RENDERER]);
    }

    @Test
    public void audioAndSubtitleTracksAreSelectable() throws Exception {
        Bundle bundle = state(server.url("/dash/stream.mpd"));
        // A sideloaded subtitle described by URL, MIME type and language, passed in a list under
        // INTENT_SUBTITLE_BUNDLE_ARRAYLIST.
        Bundle sideloaded = new Bundle();
        sideloaded.putString("INTENT_SUBTITLE_URL", server.url("/dash/sub-en.vtt"));
        sideloaded.putString("INTENT_SUBTITLE_MIME_TYPE", "text/vtt");
        sideloaded.putString("INTENT_SUBTITLE_LANGUAGE", "fr");
        ArrayList<Bundle> subtitles = new ArrayList<>();
        subtitles.add(sideloaded);
        bundle.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subtitles);
        controller.open(bundle);
        waitFor(playing());
        assertEquals(2, controller.getAudioTracks().size());
        controller.setAudioTrack(controller.getAudioTracks().get(1));
        assertEquals("de", controller.getAudioTrack().getLanguage());
        // The manifest's English track comes first and the sideloaded French one second.
        assertEquals(2, controller.getSubtitleTracks().size());
        controller.setSubtitleTrack(controller.getSubtitleTracks().get(0));
        assertEquals("en", controller.getSubtitleTrack().getLanguage());
        controller.setSubtitleTrack(controller.getSubtitleTracks().get(1));
        assertEquals("fr", controller.getSubtitleTrack().getLanguage());
        play(500);
        Bundle saved = new Bundle();
        controller.saveState(saved);
        assertEquals(1, saved.getInt("INTENT_AUDIO_TRACK_IDX"));
        assertEquals(1, saved.getInt("INTENT_SUBTITLE_TRACK_IDX"));
        // The saved state keeps the list of one sideloaded subtitle, alongside the chosen track
        // indices.
        assertEquals(1, saved.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST").size());
        controller.setSubtitleTrack(null);
        assertNull(controller.getSubtitleTrack());
    }

    @Test
    public void hlsPlaysItsVariants() throws Exception {
        Bundle bundle = state(server.url("/hls/master.m3u8"));
        controller.open(bundle);
        waitFor(playing());
        assertEquals(6000000, controller.getDuration());
        assertEquals(2, controller.getVideoQualities().size());
        waitFor(state(PlayerController.State.Finished));
    }

    @Test
    public void smoothStreamingFormatsReachTheirTracks() throws Exception {
        controller.open(state(server.url("/ss/Stream.ism.Manifest")));
        waitFor(playing());
        assertEquals(6000000, controller.getDuration());
        assertEquals(2, controller.getAudioTracks().size());
        // The quality is non-null once a video format has been chosen.
        waitFor(() -> controller.getVideoQuality() != null);
    }

    @Test
    public void mp4PlaysAndLoops() throws Exception {
        Bundle bundle = state(server.url("/clip.mp4"));
        bundle.putBoolean("INTENT_ENABLE_LOOPING", true);
        controller.open(bundle);
        waitFor(playing());
        assertEquals(10000000, controller.getDuration());
        // Seeks to 9.5 s of 10 s, so the end comes within half a second.
        controller.setPosition(9500000);
        waitFor(state(PlayerController.State.Finished));
        // With looping on, Finished is reported and playback then restarts near zero and keeps
        // playing.
        waitFor(() -> controller.getPosition() < 2000000 && controller.isPlaying());
    }

    @Test
    public void unloadableManifestAndUnplayableContentReportErrors() throws Exception {
        controller.open(state(server.url("/dash/missing.mpd")));
        waitFor(error(7));
        // Released so the same controller can open the next Bundle.
        controller.release();

        Bundle bundle = state(server.url("/dash/stream.mpd"));
        // The same stream that plays in the other tests, opened with a DRM configuration added,
        // must end in fatal error type 9.
        bundle.putParcelable("INTENT_DRM_CONFIGURATION", new DrmConfiguration(server.url("/licence"), false, Drm.Oma));
        controller.open(bundle);
        waitFor(error(9));
    }

    @Test
    public void requestsCarryUserAgentQueryAndHeaderParameters() throws Exception {
        Bundle bundle = state(server.url("/dash/stream.mpd"));
        Bundle query = new Bundle();
        query.putString("token", "abc");
        bundle.putBundle("INTENT_QUERY_PARAMS_BUNDLE", query);
        Bundle headers = new Bundle();
        headers.putString("X-Session", "s1");
        bundle.putBundle("INTENT_HEADER_PARAMS_BUNDLE", headers);
        controller.open(bundle);
        waitFor(playing());
        // Every request, manifest and segments alike, is checked.
        List<ContentServer.Request> requests = server.requests();
        assertTrue(requests.size() > 1);
        for (ContentServer.Request request : requests) {
            // The query must be exactly the one parameter; the request path serves as the failure
            // message.
            assertEquals(request.path, "token=abc", request.query);
            assertEquals(request.path, "s1", request.headers.getFirst("X-Session"));
            assertTrue(request.headers.getFirst("User-Agent").contains("Customer/" + LicenceGate.CUSTOMER_ID));
        }
    }

    @Test
    public void lifecycleDelegateReopensWithItsListeners() throws Exception {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        view.setPlayerController(controller);
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        play(2000);
        // releasePlayer(false) must leave the controller Idle.
        delegate.releasePlayer(false);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
        recorder.states.clear();
        delegate.resume();
        waitFor(playing());
        // resume reopens with the listeners still attached, so the recorder sees Playing again,
        // and it continues from at least the 2 s already played.
        assertTrue(controller.getPosition() >= 2000000);
    }

    @Test
    public void secondaryDisplayPolicy() throws Exception {
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        DisplayInfo tv = new DisplayInfo(2, "HDMI", true, false);
        // With setting 4, this display makes the controller report error type 17 and drop to Idle.
        controller.setSecondaryDisplay(4);
        controller.onDisplayInfoChanged(tv);
        assertEquals(17, recorder.errors.get(0).getType());
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
        recorder.errors.clear();
        recorder.states.clear();
        // With setting 2 the same display is accepted and playback resumes.
        controller.setSecondaryDisplay(2);
        controller.onDisplayInfoChanged(tv);
        waitFor(playing());
        // The static helper is given a DRM configuration: it accepts the display whose last flag
        // is true under 4 and rejects tv under 2, although the controller, which has no DRM
        // configuration here, played on tv under 2.
        assertTrue(DisplayHelper.secondaryDisplayAllowed(new DisplayInfo(2, "HDMI", true, true), 4,
                new DrmConfiguration("http://127.0.0.1/licence", false)));
        assertFalse(DisplayHelper.secondaryDisplayAllowed(tv, 2, new DrmConfiguration("http://127.0.0.1/licence", false)));
    }

    @Test
    public void zipContainerPlays() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "content.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // meta.json names the manifest path inside the archive.
            put(out, "meta.json", "{\"manifest\": \"dash/stream.mpd\"}".getBytes("UTF-8"));
            put(out, "dash/stream.mpd", ContentServer.read("/playback/dash/stream.mpd"));
            put(out, "dash/sub-en.vtt", ContentServer.read("/playback/dash/sub-en.vtt"));
            for (String representation : new String[]{"v360", "v1080", "a-en", "a-de"}) {
                for (int i = 1; i <= 3; i++) {
                    // The segments are 16-byte placeholders, three per representation.
                    put(out, "dash/" + representation + "/" + i + ".m4s", new byte[16]);
                }
            }
        }
        // ContainerUtils supplies the URL the controller opens for the manifest inside the zip.
        controller.open(state(ContainerUtils.getManifestUrl(zip).toString()));
        waitFor(state(PlayerController.State.Finished));
        assertEquals(6000000, controller.getDuration());
    }

    @Test
    public void serviceKeepsPlayingInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerView view = new PlayerView(app);
        view.setPlayerController(controller);
        controller.open(state(server.url("/dash/stream.mpd")));
        waitFor(playing());
        PlayerService.Binder binder = (PlayerService.Binder) Robolectric.buildService(PlayerService.class)
                .create().get().onBind(new Intent());
        // After the hand-off to the background the video renderer has no selected track (-1) while
        // playback continues.
        binder.releaseToBackground(view, 1, new Notification(), false);
        assertTrue(controller.isBackgrounded());
        assertEquals(-1, controller.getPlayer().getSelectedTrack(PlayerController.VIDEO_RENDERER));
        play(1000);
        assertTrue(controller.isPlaying() && controller.getPosition() >= 1000000);

        PlayerView returned = new PlayerView(app);
        // init attaches the backgrounded controller to the new view and selects video track 0
        // again.
        assertTrue(binder.init(returned));
        assertSame(controller, returned.getPlayerController());
        assertFalse(controller.isBackgrounded());
        assertEquals(0, controller.getPlayer().getSelectedTrack(PlayerController.VIDEO_RENDERER));
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    // A Bundle with only INTENT_URL set; tests add further keys to it.
    static Bundle state(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", url);
        return bundle;
    }

    /**
     * Runs the main looper and the playback clock in 10 ms steps until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s of real time; each step idles the main looper 10 ms and sleeps 1 ms of real time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    // Advances the looper clock by ms in 10 ms steps without checking any condition.
    private void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    private Callable<Boolean> playing() {
        return state(PlayerController.State.Playing);
    }

    private Callable<Boolean> state(final PlayerController.State state) {
        return () -> {
            // Fails at once on any recorded error, so a wait does not run on to its timeout after
            // playback has broken.
            assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());
            return recorder.states.contains(state);
        };
    }

    private Callable<Boolean> error(final int type) {
        // Only severity-2 errors count, so earlier severity-1 reports do not end the wait.
        return () -> recorder.errors.stream().anyMatch(e -> e.getSeverity() == 2 && e.getType() == type);
    }

    private Callable<Boolean> quality(final int height) {
        return () -> controller.getVideoQuality() != null && controller.getVideoQuality().getHeight() == height;
    }

    // Records each callback in arrival order; the seek ranges and positions are kept in
    // milliseconds, as delivered.
    static class Recorder extends AbstractPlayerListener {
        final List<PlayerController.State> states = new ArrayList<>();
        final List<BranovexPlayerException> errors = new ArrayList<>();
        final List<long[]> seekRanges = new ArrayList<>();
        final List<Long> positions = new ArrayList<>();

        @Override
        public void onStateChanged(PlayerController.State state) {
            states.add(state);
        }

        @Override
        public void onError(BranovexPlayerException error) {
            errors.add(error);
        }

        @Override
        public void onSeekRangeChanged(long startMs, long endMs) {
            seekRanges.add(new long[]{startMs, endMs});
        }

        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            positions.add(positionMs);
        }
    }
}
