/*
 * Drives MainActivity's ContentPlayerFragment under Robolectric against two loopback HTTP servers.
 * One is the PrimeTime server, which records play events; the other serves the DASH stream from
 * test resources. Each test builds the activity through start(), then advances the main looper and
 * real time together with run() and runUntil() while the SDK's threads play. The first test leaves
 * the licence gate closed, so the SDK reports its start-up error. The others open the gate and
 * check the controls, the recorded events, track selection and how focus is drawn; setUp and
 * tearDown create and close the servers and the gate around each test.
 */
package com.lorritro.primetime.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;

import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.Decoders;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.crashlytics.android.Crashlytics;
import com.lorritro.primetime.api.model.AccessModel;
import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppDB;
import com.lorritro.primetime.server.PrimeTimeServer;
import com.lorritro.primetime.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen as the launcher starts it, with the PrimeTime server stand-in and a DASH stream
 * on loopback: outside the licence gate, then behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PrimeTimeServer server;
    private HttpServer content;
    private ActivityController<MainActivity> activity;
    private ContentPlayerFragment screen;
    /**
     * Written on the content server's thread and read on the test thread, hence volatile. It holds
     * only the header of the latest request.
     */
    private volatile String tokenHeader;

    @Before
    public void setUp() throws Exception {
        server = new PrimeTimeServer(0);
        AppDB.getInstance().setDBValue(AppConstants.API_URL, server.getUrl());
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        content = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        content.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            tokenHeader = exchange.getRequestHeaders().getFirst(AppConstants.PT_TOKEN);
            // Request paths map to classpath resources under /playback. A missing resource is
            // answered with its own path as the body: status 200 for .m4s segments, 404 for
            // anything else.
            InputStream in = getClass().getResourceAsStream("/playback" + path);
            byte[] body = in != null ? in.readAllBytes() : path.getBytes("UTF-8");
            exchange.sendResponseHeaders(in != null || path.endsWith(".m4s") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        content.start();
        // The host's device: an AVC and an AAC decoder.
        Decoders.add("video/avc", "audio/mp4a-latm");
        // Let the boot's SDK initialisation fail first, as it does without the licence libraries.
        try {
            PlayerSDK.waitForInitialization();
        } catch (Throwable expected) {
        }
    }

    @After
    public void tearDown() {
        // Closes the gate the gated tests opened; stop(0) ends the content server without waiting
        // for open exchanges.
        LicenceGate.close();
        content.stop(0);
        server.stop();
    }

    private void start() throws Exception {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("INTENT_URL", "http://127.0.0.1:" + content.getAddress().getPort() + "/dash/stream.mpd")
                .putExtra(AppConstants.MOVIE_TITLE, "Six Seconds")
                .putExtra(AppConstants.PLAY_TOKEN, "tok-1");
        // The fragment is looked up by a tag equal to its class's simple name, and 500 ms of
        // looper time lets it start loading before any check.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = (ContentPlayerFragment) activity.get().getSupportFragmentManager()
                .findFragmentByTag(ContentPlayerFragment.class.getSimpleName());
        run(500);
    }

    private PlayerController player() {
        // Valid only after start() has set screen.
        return screen.playerView.getPlayerController();
    }

    /** Runs the main looper and the player's threads until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // 500 tries of run(20) allow 10 s of looper time before failing. The condition is checked
        // before each step, so one that already holds returns at once.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            run(20);
        }
        fail("timed out");
    }

    private static void run(long ms) throws InterruptedException {
        // Each 10 ms step advances the main looper's clock by 10 ms but sleeps only 2 ms, so
        // looper time runs ahead of the wall clock.
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private boolean key(int keyCode) {
        // Calls the activity's key handlers directly rather than dispatching through the window.
        // Only the down event's result is returned, and idling the looper runs whatever the key
        // posted.
        boolean handled = activity.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.get().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Runs the screen until the server has as many events as expected, then compares them. */
    private void assertEvents(String... expected) throws Exception {
        // Waits only for the count. The extra 100 ms lets any further event arrive, so an
        // unexpected one fails the comparison.
        runUntil(() -> server.events().size() >= expected.length);
        run(100);
        // A list prints as "[a, b]"; stripping the brackets leaves the same form as the joined
        // expected strings.
        assertEquals(String.join(", ", expected), server.events().toString().replaceAll("[\\[\\]]", ""));
    }

    @Test
    public void outsideTheGateTheScreenShowsTheGatesErrorAndItsControls() throws Exception {
        start();
        // With the gate closed, the title still shows while the controls and the spinner stay
        // hidden.
        assertEquals("Six Seconds", screen.textTitle.getText().toString());
        assertEquals(View.GONE, screen.containerPlayerControl.getVisibility());
        assertEquals(View.GONE, screen.progressBar.getVisibility());
        // The fragment logs the player's errors to Crashlytics.
        runUntil(() -> Crashlytics.getInstance().exceptions.stream().anyMatch(e -> e instanceof BranovexPlayerException
                && "Error while initializing the SDK".equals(e.getMessage())));

        // Hidden controls: a key only shows them, and they hide again after 5 s.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The key is reported as handled though the volume is unchanged: while the controls are
        // hidden, it only shows them.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, screen.containerPlayerControl.getVisibility());
        assertEquals(View.VISIBLE, screen.containerTop.getVisibility());
        assertTrue(screen.btnPlay.isFocused());

        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        // With the controls shown, the same key raises the stream volume by one step, and the
        // audio seek bar follows it.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, screen.seekbarPlayerAudio.getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 5100 ms is just past the 5 s hide delay.
        run(5100);
        assertEquals(View.GONE, screen.containerPlayerControl.getVisibility());

        // Leaving within a second of moving the bar drops the pending seek.
        shadowOf(screen.seekbarPlayerProgress).getOnSeekBarChangeListener()
                .onProgressChanged(screen.seekbarPlayerProgress, 500, true);
        activity.pause().stop().destroy();
        run(1000);
        // The close at position 0 is the only event; the seek the move would have caused never
        // reaches the server.
        assertEvents("tok-1 close 0");
    }

    @Test
    @Config(shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
    public void behindTheGateControlsActOnThePlayerAndTheServerGetsTheEvents() throws Exception {
        // The gate is opened before start(), so the SDK can initialise this time.
        LicenceGate.open(context);
        start();
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        assertEvents("tok-1 play 0");
        // The DASH stream is six seconds long, which the total-time label shows as "/00:06".
        assertEquals("/00:06", screen.textTimeTotal.getText().toString());

        // The centre key first shows the controls, so the click acts on a visible button.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        screen.btnPlay.performClick();
        runUntil(() -> player().getPlayerState() == PlayerController.State.Pausing);
        // The button's icon follows the player: the play arrow while pausing, the pause icon once
        // playing again.
        assertEquals(R.drawable.ic_play_arrow, shadowOf(screen.btnPlay.getDrawable()).getCreatedFromResId());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        assertEquals(R.drawable.ic_pause, shadowOf(screen.btnPlay.getDrawable()).getCreatedFromResId());
        assertEvents("tok-1 play 0", "tok-1 pause 0", "tok-1 play 0");

        // Moved by the user: the player seeks 1 s after the last move.
        screen.seekbarPlayerProgress.setProgress(500);
        // setProgress calls the listener with fromUser false, so it is called here again with
        // true, as a move by the user would be.
        shadowOf(screen.seekbarPlayerProgress).getOnSeekBarChangeListener()
                .onProgressChanged(screen.seekbarPlayerProgress, 500, true);
        run(1000);
        // Progress 500 on the six-second stream is reported as a seek to second 3, and the
        // player's position is then at least 3000000.
        assertEvents("tok-1 play 0", "tok-1 pause 0", "tok-1 play 0", "tok-1 seek 3");
        assertTrue(player().getPosition() >= 3000000);

        // The media keys seek by 15 thousandths of the length a press.
        long before = player().getPosition();
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Waits for playback to resume before reading the position, which must then be earlier
        // than before the key.
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        assertTrue(player().getPosition() < before);

        activity.pause().stop().destroy();
        // Waits until the last recorded event is close, the event the screen sends when it is
        // destroyed.
        runUntil(() -> server.events().size() > 0 && "close".equals(server.events().get(server.events().size() - 1).event));
    }

    @Test
    @Config(shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
    public void thePickerSetsTheSubtitleAndAudioTracks() throws Exception {
        // Saves a session whose access token must then appear on the content server's requests.
        AppDB.getInstance().saveAccessModel(Utils.fromJson("{\"accessToken\":\"at-1\",\"customerId\":\"c1\","
                + "\"expiryDate\":\"2099-01-01T00:00:00Z\"}", AccessModel.class));
        LicenceGate.open(context);
        start();
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        // The SDK's requests carry the session's token (PTInterceptor).
        assertEquals("at-1", tokenHeader);
        key(KeyEvent.KEYCODE_DPAD_CENTER);

        // btnSubtitle opens the shared language panel titled "Subtitle"; run(100) lets the list
        // lay out its rows before item() reads them.
        screen.btnSubtitle.performClick();
        assertEquals(View.VISIBLE, screen.containerSetting.getVisibility());
        assertEquals("Subtitle", screen.languageTitle.getText().toString());
        run(100);
        // Row 0 is "Off" and is checked while no subtitle is set. Picking a row sets the track and
        // closes the panel.
        assertEquals("Off", item(0).getText().toString());
        assertTrue(item(0).isChecked());
        assertEquals("English", item(1).getText().toString());
        item(1).performClick();
        assertEquals("en", player().getSubtitleTrack().getLanguage());
        assertEquals(View.GONE, screen.containerSetting.getVisibility());
        screen.btnSubtitle.performClick();
        run(100);
        // Reopening the panel marks the chosen row, and picking "Off" clears the subtitle track to
        // null.
        assertTrue(item(1).isChecked());
        item(0).performClick();
        assertNull(player().getSubtitleTrack());

        screen.btnAudio.performClick();
        assertEquals("Audio", screen.languageTitle.getText().toString());
        run(100);
        // The audio rows come from the stream's tracks. The second reads "DE", the same form
        // DataLayerTest expects from LanguageHelper for "de", and selects the "de" track.
        assertEquals("DE", item(1).getText().toString());
        item(1).performClick();
        assertEquals("de", player().getAudioTrack().getLanguage());
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        // An audio change is not a play event.
        run(500);
        // The first play is still the only event.
        assertEvents("tok-1 play 0");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
    public void theFocusedControlIsDrawnApartAndThePanelLiesWithinTheScreen() throws Exception {
        LicenceGate.open(context);
        start();
        runUntil(() -> player().getPlayerState() == PlayerController.State.Playing);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Each main control must look different once it has focus.
        for (View control : new View[] {screen.btnPlay, screen.seekbarPlayerProgress, screen.btnSubtitle,
                screen.btnAudio, screen.seekbarPlayerAudio}) {
            assertFocusShows(control);
        }
        screen.btnAudio.performClick();
        run(100);
        int[] at = new int[2];
        screen.containerLanguageSetting.getLocationOnScreen(at);
        // The panel's right edge, its screen x plus its width, must not pass the fragment view's
        // width on the 1920dp-wide screen set by the class qualifiers.
        assertTrue(at[0] + screen.containerLanguageSetting.getWidth() <= screen.getView().getWidth());
        for (View control : new View[] {item(0), item(1), screen.languageButton}) {
            assertFocusShows(control);
        }
        // The back button has no icon: it shows its word, dark on its light disc when focused.
        Bitmap back = drawn(screen.languageButton);
        // The back button is still focused from the loop above. Any pure black pixel along its
        // middle row counts as its dark word.
        int dark = 0;
        for (int x = 0; x < back.getWidth(); x++) {
            dark += back.getPixel(x, back.getHeight() / 2) == Color.BLACK ? 1 : 0;
        }
        assertTrue(dark > 0);
    }

    private static void assertFocusShows(View control) {
        // Drawn before focus, to compare with the focused look.
        Bitmap before = drawn(control);
        // Driven by the remote, as if the window were out of touch mode.
        control.setFocusableInTouchMode(true);
        control.requestFocus();
        assertTrue(control.isFocused());
        assertFalse(control + " looks the same focused", before.sameAs(drawn(control)));
    }

    private static Bitmap drawn(View view) {
        // The view must already be laid out, because createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private CheckedTextView item(int position) {
        // Takes the list's child view at that index, so every row must be a CheckedTextView.
        return (CheckedTextView) screen.languageList.getChildAt(position);
    }
}
