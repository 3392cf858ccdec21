/*
 * Checks that PlayerController's reported position follows the device clock, and that segment
 * loads that keep failing end in a severity-2 error and the Idle state. The clock must hold still
 * while paused, advance at twice the rate at speed 2, and stop at the duration. setUp registers
 * H.264 and AAC decoders in the shadow codec list before the controller is built, and a listener
 * records every state and error in order. Time moves only through advance, which idles the main
 * looper in 10 ms steps with short real sleeps. waitFor polls through advance, and settledPosition
 * waits for the reported position to stop changing before the test reads it.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.branovex.android.LicenceGate;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player's clock and its error path, through PlayerController behind the licence gate, on
 * DASH content served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
public class PlayerControllerClockTest {

    private ContentServer server;
    private PlayerController controller;
    /**
     * Every state change, in order, so tests can wait for a state having been reached at any time.
     */
    private final List<PlayerController.State> states = new ArrayList<>();
    /**
     * Holds both severity-1 and severity-2 errors; fatalError picks out the first severity-2 one.
     */
    private final List<BranovexPlayerException> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenceGate.open(app);
        server = new ContentServer();
        // The device's decoders, as the host has them.
        addDecoder(MediaFormat.createVideoFormat("video/avc", 1920, 1080));
        addDecoder(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2));
        controller = new PlayerController(app);
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onStateChanged(PlayerController.State newState) {
                states.add(newState);
            }

            @Override
            public void onError(BranovexPlayerException error) {
                errors.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        LicenceGate.close();
    }

    @Test
    public void pauseHoldsThePositionAndSpeedScalesTheClock() throws Exception {
        // The third argument is the play flag, so playback starts without a call to play().
        controller.open(new PlaybackState(server.url("/dash/stream.mpd"), 0, true));
        waitFor(() -> states.contains(PlayerController.State.Playing));

        controller.pause();
        // Measuring starts only once the pause has reached the player; otherwise the position
        // could still move after pausedAt is read.
        waitFor(() -> controller.getPlayer().isPlayWhenReadyCommitted());
        long pausedAt = settledPosition();
        // Moves the clock 1000 ms forward with the position expected to stay the same.
        advance(1000);
        assertEquals(pausedAt, settledPosition());

        // Speed is set before play, so the whole measured second runs at 2x.
        controller.setSpeed(2f);
        controller.play();
        waitFor(() -> controller.getPlayer().isPlayWhenReadyCommitted());
        long playedFrom = settledPosition();
        advance(1000);
        long advancedUs = settledPosition() - playedFrom;
        // Worked: 1000 ms at speed 2 should give 2000000 µs. The window of plus or minus 50000 µs
        // covers the 10 ms step granularity.
        assertTrue("advanced " + advancedUs, advancedUs >= 1950000 && advancedUs <= 2050000);

        // The clock stops at the end of the content.
        waitFor(() -> states.contains(PlayerController.State.Finished));
        // At Finished the position must equal the duration exactly, not run past it.
        assertEquals(controller.getDuration(), controller.getPosition());
    }

    @Test
    public void segmentsThatFailToLoadEndInAPlaybackError() throws Exception {
        controller.open(new PlaybackState(server.url("/engine/gone.mpd"), 0, true));
        // Each failed load is reported as it happens (severity 1); once the loads give up,
        // playback stops with a playback error.
        waitFor(() -> fatalError() != null);
        assertEquals(11, fatalError().getType());
        // After the fatal error the controller must fall back to Idle.
        waitFor(() -> controller.getPlayerState() == PlayerController.State.Idle);
    }

    /**
     * The position once the player's thread has done its work at the clock's time (the reported
     * position is where the renderers last worked).
     */
    private long settledPosition() throws InterruptedException {
        // Polls every 50 ms of real time without advancing the clock, so the player thread catches
        // up and the position converges. It returns once two consecutive reads agree.
        long position;
        long next = controller.getPosition();
        do {
            position = next;
            Thread.sleep(50);
            next = controller.getPosition();
        } while (next != position);
        return position;
    }

    /**
     * First severity-2 error in arrival order, or null while none has arrived.
     */
    private BranovexPlayerException fatalError() {
        for (BranovexPlayerException error : errors) {
            if (error.getSeverity() == 2) {
                return error;
            }
        }
        return null;
    }

    /**
     * Registers a decoder named "decoder." plus the MIME type. Video formats also get a flexible
     * YUV colour format; audio formats get none.
     */
    private static void addDecoder(MediaFormat format) {
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(false);
        if (mimeType.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mimeType)
                .setIsEncoder(false).setCapabilities(capabilities.build()).build());
    }

    /** Lets the given time pass on the device's clock, giving the player's threads time to follow. */
    private static void advance(long ms) throws InterruptedException {
        // Steps are 10 ms, so a value that is not a multiple of 10 rounds up: 15 gives two steps,
        // or 20 ms.
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 60 s of real time; each failed check advances the clock by one 10 ms step.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            advance(10);
        }
    }
}
