/*
 * Tests subtitle display under Robolectric: setUp registers fake H.264 and AAC decoders, builds an
 * activity whose content is a PlayerView bound to a PlayerController, and records every reported
 * error, while tearDown releases them and removes any SubtitlesPlugin renderer from the
 * process-wide plugin list. Most playback tests call open to add three side-loaded files and wait
 * for the track list; the HLS test does this itself. They then select a track and call play, which
 * advances the fake clock in 25 ms steps and records each change of shown text with its position.
 * shownText reads the default renderer's TextView, or the text drawn into the plugin view's
 * offscreen canvas. assertPlays relies on the shownAtUs filled by the play call just before it.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.subtitles.ExoSubtitlesPreviewBuilder;
import com.branovex.android.subtitles.SubtitleFonts;
import com.branovex.android.subtitles.SubtitlesPreview;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.sdk.subtitles.SubtitlesPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Side-loaded WebVTT, SRT and TTML files and the DASH stream's own subtitles, played in a player
 * view as an app plays them: by the SDK's own renderer (SubtitlesPlugin) and by the default one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
public class SubtitlesJobTest {

    /**
     * Filled by the listener from setUp; the waiting loops stop on the first entry, and open and
     * the HLS test assert it stays empty.
     */
    private final List<BranovexPlayerException> errors = new ArrayList<>();
    /**
     * Player positions in microseconds of each text change seen by the latest play call,
     * index-aligned with the list it returns.
     */
    private final List<Long> shownAtUs = new ArrayList<>();
    private Activity activity;
    private ContentServer server;
    private PlayerView playerView;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
        // Opened before any player object exists and closed in tearDown only after the controller
        // is released.
        LicenceGate.open(RuntimeEnvironment.getApplication());
        // The device decodes H.264 up to 1920x1080 and AAC.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        // Added to the shadow codec list, so codec queries made during playback find these
        // decoders.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
        // setupActivity runs the activity through create, start and resume, so the player view set
        // below is attached and can be drawn.
        activity = Robolectric.setupActivity(Activity.class);
        playerView = new PlayerView(activity);
        // The player view is the content, so subtitlesView can search its direct children for the
        // subtitle view.
        activity.setContentView(playerView);
        controller = new PlayerController(activity);
        playerView.setPlayerController(controller);
        // Errors reach tests only through this listener; nothing fails at once when one arrives.
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(BranovexPlayerException error) {
                errors.add(error);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        controller.release();
        server.close();
        LicenceGate.close();
        // Plugins stay registered for the whole process: take SubtitlesPlugin's renderer out again.
        Field plugins = PlayerSDK.class.getDeclaredField("trackRendererPlugins");
        plugins.setAccessible(true);
        ((List<?>) plugins.get(null)).removeIf(p -> p.getClass().getName().startsWith("com.branovex.sdk.subtitles"));
        // Resets the static preview builder to the default one, so a value left by one test
        // doesn't reach the next.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new ExoSubtitlesPreviewBuilder();
    }

    @Test
    public void subtitlesPluginShowsEachCueAtItsTime() throws Exception {
        // Registered before open, so its renderer is in place when playback starts; tearDown takes
        // it out again.
        PlayerSDK.register(new SubtitlesPlugin());
        open();
        assertPlays("text/vtt", "First vtt cue", "Second vtt cue");
        assertPlays("application/x-subrip", "First srt cue", "Second srt cue");
        // The TTML cue's two lines come back joined by a newline, from the baseline split in
        // text() or from the TextView.
        assertPlays("application/ttml+xml", "First ttml cue", "Second\nttml cue");
        // Index 0 is the stream's own track, as open checks; within the first second its text
        // changes once, to "Hello".
        controller.setSubtitleTrack(controller.getSubtitleTracks().get(0));
        assertEquals(Arrays.asList("Hello"), play(0, 1000000));
        // With no track selected the view stays empty, so play records no change and returns an
        // empty list.
        controller.setSubtitleTrack(null);
        assertEquals(Arrays.asList(), play(0, 1000000));
    }

    @Test
    public void defaultRendererShowsEachCueAtItsTime() throws Exception {
        open();
        assertPlays("text/vtt", "First vtt cue", "Second vtt cue");
        assertPlays("application/x-subrip", "First srt cue", "Second srt cue");
        assertPlays("application/ttml+xml", "First ttml cue", "Second\nttml cue");
        controller.setSubtitleTrack(null);
        // Plays to 1.5 s, past the 1 s start of the files' first cues, yet nothing appears.
        assertEquals(Arrays.asList(), play(0, 1500000));
    }

    @Test
    public void hlsRenditionsAndASideLoadedFileShowTheirOwnCues() throws Exception {
        // Added before open, like the files in open, so it is listed after the playlist's
        // renditions.
        controller.addSubtitleTrack(server.url("/subtitles/cues.vtt"), "text/vtt", "en", "side-loaded");
        controller.open(new PlaybackState(server.url("/hls/subs.m3u8"), 0, true));
        long end = System.currentTimeMillis() + 10000;
        // Polls the main looper until three tracks appear, an error is reported, or 10 s of wall
        // time pass.
        while (errors.isEmpty() && controller.getSubtitleTracks().size() < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // The playlist's renditions, in its order, then the side-loaded file.
        List<SubtitleTrack> tracks = controller.getSubtitleTracks();
        assertEquals(Arrays.asList("nl", "fr", "en"), Arrays.asList(tracks.get(0).getLanguage(),
                tracks.get(1).getLanguage(), tracks.get(2).getLanguage()));
        assertPlays(tracks.get(0), "Eerste", "Tweede");
        assertPlays(tracks.get(1), "Premier", "Deuxième");
        assertPlays(tracks.get(2), "First vtt cue", "Second vtt cue");
        controller.setSubtitleTrack(tracks.get(0));
        // Within 2.5 s the Dutch cue from 1 to 2 s appears and clears again.
        assertEquals(Arrays.asList("Eerste", ""), play(0, 2500000));
        controller.setSubtitleTrack(null);
        // Covers the 3-4 s window of the second cue with no track selected, so nothing shows.
        assertEquals(Arrays.asList(), play(2500000, 4000000));
        assertEquals(new ArrayList<>(), errors);
        // The French rendition's cues must have been fetched from the server under a path ending
        // in /sub-fr-1.vtt.
        assertTrue(server.requests().stream().anyMatch(request -> request.path.endsWith("/sub-fr-1.vtt")));
    }

    @Test
    public void styleFromSystemSettingsChangesTheCuesAndThePreview() throws Exception {
        PlayerSDK.register(new SubtitlesPlugin());
        open();
        controller.setSubtitleTrack(track("text/vtt"));
        // The first vtt cue is showing; the paint it was drawn with is the baseline for the size
        // check below.
        assertEquals(Arrays.asList("First vtt cue"), play(0, 1500000));
        Paint plain = drawn(subtitlesView()).get(0).paint;
        assertEquals(Color.WHITE, plain.getColor());

        // The user's caption settings: green text, twice the size, in the casual font.
        Settings.Secure.putInt(activity.getContentResolver(), "accessibility_captioning_preset", -1);
        Settings.Secure.putInt(activity.getContentResolver(), "accessibility_captioning_foreground_color", Color.GREEN);
        Settings.Secure.putFloat(activity.getContentResolver(), "accessibility_captioning_font_scale", 2f);
        Typeface casual = SubtitleFonts.get(SubtitleFonts.FONT_CASUAL, activity);
        SubtitlesStyle style = SubtitlesStyle.Builder.create(activity, true).typeface(casual).get();
        // Applied while the cue is showing, without further playback, so drawing the view again
        // must already show the new style.
        controller.setSubtitlesStyle(style);
        List<ShadowCanvas.TextHistoryEvent> styled = drawn(subtitlesView());
        assertEquals("First vtt cue", text(styled));
        assertEquals(Color.GREEN, styled.get(0).paint.getColor());
        // Twice the baseline text size, matching the font scale of 2 written above, within 0.01.
        assertEquals(2 * plain.getTextSize(), styled.get(0).paint.getTextSize(), 0.01);
        assertEquals(casual, styled.get(0).paint.getTypeface());

        // Taken from the static builder, which tearDown resets to the default after each test.
        SubtitlesPreview preview = PlayerSDK.SUBTITLE_PREVIEW_BUILDER.create();
        View previewView = preview.getView(activity);
        activity.setContentView(previewView);
        // Runs pending main-thread work for the new content view before the style is applied and
        // the preview drawn.
        ShadowLooper.idleMainLooper();
        preview.onStyleChange(style);
        List<ShadowCanvas.TextHistoryEvent> sample = drawn(previewView);
        assertEquals("Captions will look like this", text(sample));
        assertEquals(Color.GREEN, sample.get(0).paint.getColor());
        assertEquals(casual, sample.get(0).paint.getTypeface());
    }

    @Test
    public void subtitleFontsGivesTheNamedFontsAndTheirKinds() {
        String[] assets = {"fonts/texgyrecursor/texgyrecursor-regular.otf", "fonts/MarckScript/MarckScript-Regular.ttf",
                "fonts/LobsterTwo/LobsterTwo-Regular.ttf", "fonts/Uberlin/Uberlin.ttf"};
        // The assets array is indexed by offset from FONT_SERIF_MONOSPACE, so this range has to
        // hold exactly four constants.
        for (int font = SubtitleFonts.FONT_SERIF_MONOSPACE; font <= SubtitleFonts.FONT_SMALL_CAPITALS; font++) {
            Typeface typeface = SubtitleFonts.get(font, activity);
            assertEquals(assets[font - SubtitleFonts.FONT_SERIF_MONOSPACE],
                    org.robolectric.Shadows.shadowOf(typeface).getFontDescription().getFamilyName());
            // Each font also gives a bold-italic variant on request.
            assertEquals(Typeface.BOLD_ITALIC, SubtitleFonts.getVariant(typeface, Typeface.BOLD_ITALIC).getStyle());
        }
        // Looking up "Cursive" by name gives the same typeface as the FONT_CURSIVE constant.
        assertEquals(SubtitleFonts.get(SubtitleFonts.FONT_CURSIVE, activity), SubtitleFonts.get("Cursive", activity));
    }

    /**
     * Each file is added with language "en" and its MIME type as the label, all before the DASH
     * stream is opened.
     */
    private void open() throws Exception {
        String[][] files = {{"/subtitles/cues.vtt", "text/vtt"}, {"/subtitles/cues.srt", "application/x-subrip"},
                {"/subtitles/cues.ttml", "application/ttml+xml"}};
        for (String[] file : files) {
            controller.addSubtitleTrack(server.url(file[0]), file[1], "en", file[1]);
        }
        controller.open(new PlaybackState(server.url("/dash/stream.mpd"), 0, true));
        long end = System.currentTimeMillis() + 10000;
        // Waits for the three files plus the stream's own track, stopping early on an error or
        // after 10 s.
        while (errors.isEmpty() && controller.getSubtitleTracks().size() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(new ArrayList<>(), errors);
        // The stream's own track, then the side-loaded ones.
        assertEquals("text/vtt", controller.getSubtitleTracks().get(0).getMimeType());
        assertEquals(4, controller.getSubtitleTracks().size());
    }

    /**
     * Tracks with a non-null URL count as side-loaded; the first of the given type wins, and none
     * fails the test.
     */
    private SubtitleTrack track(String mimeType) {
        for (SubtitleTrack track : controller.getSubtitleTracks()) {
            if (track.getUrl() != null && track.getMimeType().equals(mimeType)) {
                return track;
            }
        }
        throw new AssertionError("no side-loaded " + mimeType + " track");
    }

    private void assertPlays(String mimeType, String first, String second) throws Exception {
        assertPlays(track(mimeType), first, second);
    }

    /** Selects the track and plays through its two cues (1-2 s and 3-4 s). */
    private void assertPlays(SubtitleTrack track, String first, String second) throws Exception {
        controller.setSubtitleTrack(track);
        // 4.3 s covers the second cue's end at 4 s with a margin for the 25 ms steps.
        assertEquals(Arrays.asList(first, "", second, ""), play(0, 4300000));
        for (int i = 0; i < 4; i++) {
            // Each change comes within 500 ms after its time: 1, 2, 3 and 4 s.
            long atUs = shownAtUs.get(i);
            assertTrue(track.getLanguage() + " change " + i + " at " + atUs, atUs / 1000000 == i + 1 && atUs % 1000000 < 500000);
        }
    }

    /**
     * Plays from {@code fromUs} to {@code toUs} in steps of 25 ms and returns the texts the subtitle
     * view showed from the first one on, each change once (and their positions in shownAtUs). The
     * first steps leave the track 100 ms each to load.
     */
    private List<String> play(long fromUs, long toUs) throws Exception {
        controller.setPosition(fromUs);
        List<String> shown = new ArrayList<>();
        // Cleared so its entries line up with the list this call returns.
        shownAtUs.clear();
        // A wall-clock limit of 20 s; if it ends the loop early, the position check after the loop
        // fails.
        long end = System.currentTimeMillis() + 20000;
        for (int step = 0; controller.getPosition() < toUs && System.currentTimeMillis() < end; step++) {
            // Each step moves Robolectric's clock 25 ms, which drives the player's time forward.
            ShadowSystemClock.advanceBy(Duration.ofMillis(25));
            // The playback and parser threads do their work due by now, then the main thread.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Waits up to about 200 ms per background looper until it is idle; the main looper
                // is run afterwards by idleMainLooper.
                for (int wait = 0; looper != Looper.getMainLooper() && wait < 200 && !isIdle(looper); wait++) {
                    Thread.sleep(1);
                }
            }
            // Real sleeps of 100 ms for the first 8 steps give loading time; later steps sleep 5
            // ms.
            Thread.sleep(step < 8 ? 100 : 5);
            ShadowLooper.idleMainLooper();
            String text = shownText();
            // Compares with the last recorded text, or "" before any, so a leading empty view
            // records nothing and a text lasting several steps is recorded once: "", "Hello",
            // "Hello", "" gives ["Hello", ""].
            if (!text.equals(shown.isEmpty() ? "" : shown.get(shown.size() - 1))) {
                // The position at detection, which can be up to one step later than the real
                // change.
                shownAtUs.add(controller.getPosition());
                shown.add(text);
            }
        }
        assertTrue("position " + controller.getPosition(), controller.getPosition() >= toUs);
        return shown;
    }

    /** A looper that its thread is still making shows up before Robolectric can tell its state: not idle yet. */
    private static boolean isIdle(Looper looper) {
        try {
            return Shadows.shadowOf(looper).isIdle();
        } catch (NullPointerException stillBeingMade) {
            // A looper whose shadow is not ready counts as busy, so the wait loop in play keeps
            // polling it.
            return false;
        }
    }

    private String shownText() throws Exception {
        View view = subtitlesView();
        if (view instanceof ViewGroup) {
            // The default renderer's SubtitleLayout shows the cues in its text view.
            TextView textView = (TextView) ((ViewGroup) view).getChildAt(0);
            // A hidden text view counts as showing nothing, whatever text it still holds.
            return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
        }
        // Any other subtitle view is the plugin's, whose text exists only as canvas draw calls.
        return text(drawn(view));
    }

    private View subtitlesView() {
        for (int i = 0; i < playerView.getChildCount(); i++) {
            View child = playerView.getChildAt(i);
            // Matched by the class's simple-name prefix; the first matching child wins.
            if (child.getClass().getSimpleName().startsWith("Subtitle")) {
                return child;
            }
        }
        throw new AssertionError("no subtitle view in the player view");
    }

    /** Draws the SDK's subtitle view and returns the text it drew into its offscreen canvas. */
    private static List<ShadowCanvas.TextHistoryEvent> drawn(View view) throws Exception {
        // Reads the private subtitlesCanvas field, so the view passed in must be a SubtitlesView
        // or the field access throws.
        Field field = Class.forName("com.branovex.sdk.subtitles.SubtitlesView").getDeclaredField("subtitlesCanvas");
        field.setAccessible(true);
        // Clears earlier history so only this draw's text is returned; the canvas may still be
        // null before the first draw.
        if (field.get(view) != null) {
            ((ShadowCanvas) Shadow.extract(field.get(view))).resetCanvasHistory();
        }
        // A 1x1 bitmap is enough: the text is read from the view's own canvas, not this one.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        List<ShadowCanvas.TextHistoryEvent> events = new ArrayList<>();
        // With no canvas the list is empty, which text() turns into "".
        if (field.get(view) != null) {
            ShadowCanvas shadow = Shadow.extract(field.get(view));
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                events.add(shadow.getDrawnTextEvent(i));
            }
        }
        return events;
    }

    /** The drawn fragments, lines apart where the baseline changes. */
    private static String text(List<ShadowCanvas.TextHistoryEvent> events) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < events.size(); i++) {
            // Example: "Second" drawn at y 40 and "ttml cue" at y 80 give "Second\nttml cue";
            // fragments on one baseline are joined with no space.
            text.append(i > 0 && events.get(i).y != events.get(i - 1).y ? "\n" : "").append(events.get(i).text);
        }
        return text.toString();
    }
}
