/*
 * Robolectric tests of PlayerActivity and its parts on a 1280x720 landscape mdpi screen. One
 * extension, registered in the static block, records create and destroy calls and runs the
 * per-test onCreate hook inside the activity's creation; tearDown resets both, closes LicenceGate
 * and stops the HTTP server. startBehindTheGate opens the gate, declares AVC and AAC decoders,
 * serves test resources from a loopback HttpServer and starts the activity on its manifest.
 * waitUntil drives the looper and the clock until a condition holds, and every asynchronous check
 * goes through it.
 */
package com.branovex.android.player.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branovex.android.LicenceGate;
import com.branovex.android.player.Chapter;
import com.branovex.android.player.Decoders;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.views.CustomSeekBar;
import com.branovex.android.views.VideoQualitySelectionDialogFragment;
import com.branovex.sdk.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = LicenceGate.Libraries.class, instrumentedPackages = "com.branovex.android")
public class PlayerActivityTest {

    /** Registered once (extensions can't be removed); each test sets what it does. */
    private static final List<String> extensionCalls = new ArrayList<>();
    /**
     * Set by a test before the activity starts, because the extension calls it during the
     * activity's onCreate; tearDown clears it so the next test starts with no hook.
     */
    private static Consumer<PlayerActivity> onCreate;
    /**
     * Created only by startBehindTheGate; tearDown stops it when it exists.
     */
    private HttpServer server;

    static {
        PlayerActivity.registerExtension(new PlayerActivity.Extension() {
            @Override
            public void onCreate(PlayerActivity activity) {
                extensionCalls.add("create");
                if (onCreate != null) {
                    onCreate.accept(activity);
                }
            }

            @Override
            public void onDestroy(PlayerActivity activity) {
                extensionCalls.add("destroy");
            }
        });
    }

    @After
    public void tearDown() {
        onCreate = null;
        extensionCalls.clear();
        // Tests that open the gate leave it open otherwise, and it stays open across tests in the
        // same sandbox.
        LicenceGate.close();
        if (server != null) {
            // A delay of zero stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }

    @Test
    public void errorsAreLoggedOrHandledAsSetAndExtensionsRunOnDestroy() throws Exception {
        // Nothing is served on loopback port 9 by this test, so opening fails and the chosen error
        // reporting decides what follows.
        onCreate = a -> a.setErrorReporting(PlayerActivity.ErrorReporting.LogOnly);
        ActivityController<PlayerActivity> logged = controller("http://127.0.0.1:9/stream.mpd");
        waitUntil(logged.get()::isFinishing);
        // LogOnly starts no activity, so there is no error screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        logged.pause().stop().destroy();
        // The full lifecycle down to destroy is needed before the extension's onDestroy runs; the
        // list shows the two calls in order.
        assertEquals(Arrays.asList("create", "destroy"), extensionCalls);

        List<BranovexPlayerException> handled = new ArrayList<>();
        // This activity's creation also records a second "create", but nothing checks
        // extensionCalls after this point.
        onCreate = a -> a.setErrorHandler(handled::add);
        PlayerActivity activity = start("http://127.0.0.1:9/stream.mpd");
        waitUntil(() -> !handled.isEmpty());
        assertEquals(8, handled.get(0).getType());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // With a handler set, the activity still finishes and starts no error screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seekBarKeepsTheDraggedThumbAndFollowsTheTrackedDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SeekBar bar = new SeekBar(app);
        // Built on a bare SeekBar and a new PlayerController, without an activity, so only the
        // controller's own listeners act on the bar.
        SeekBarController seekBarController = new SeekBarController(bar);
        PlayerController player = new PlayerController(app);
        seekBarController.init(player);
        // Live: only a seek range is known. A range update while the user drags leaves the thumb.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(30000);
        // The listener holder's fire method is not public, so it is reached by reflection to
        // simulate the player reporting a live seek range of 0 to 60000.
        java.lang.reflect.Method seekRange = player.getPlayerListeners().getClass()
                .getDeclaredMethod("fireSeekRangeChanged", long.class, long.class);
        seekRange.setAccessible(true);
        seekRange.invoke(player.getPlayerListeners(), 0L, 60000L);
        // Had the range update moved the thumb, the dragged position 30000 would be lost.
        assertEquals(30000, bar.getProgress());

        // Another download id while connected: the service is asked again for that download.
        FakeDownload first = new FakeDownload("first");
        FakeDownload second = new FakeDownload("second");
        FakeDownloadService service = new FakeDownloadService(Arrays.asList(first, second));
        // Registers the fake service class so the controller binds to it; the finally block clears
        // the registration because it is global SDK state.
        com.branovex.android.PlayerSDK.setDownloaderIntegration(FakeDownloadService.class);
        try {
            // Robolectric returns this binder to any bindService call for that component, and the
            // test service hands out the two fake downloads.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new android.content.ComponentName(app, FakeDownloadService.class), service);
            seekBarController.trackDownload("first", app);
            // The service connection is delivered through the main looper, so the listener is
            // attached only after this idle.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, first.listeners.size());
            seekBarController.trackDownload("second", app);
            shadowOf(Looper.getMainLooper()).idle();
            // Switching ids detaches the listener from the first download before attaching it to
            // the second, so first ends with zero listeners and second with one.
            assertEquals(0, first.listeners.size());
            assertEquals(1, second.listeners.size());
            seekBarController.stopTrackingDownload(app);
            assertEquals(0, second.listeners.size());
        } finally {
            com.branovex.android.PlayerSDK.setDownloaderIntegration(null);
        }
    }

    /**
     * A download that never completes and reports zero bytes; it only records the listeners added
     * to it, so the test can count them.
     */
    static class FakeDownload implements com.branovex.android.downloader.Download {
        final String id;
        final List<DownloadListener> listeners = new ArrayList<>();

        FakeDownload(String id) {
            this.id = id;
        }

        @Override
        public boolean isCompletedSuccessfully() {
            return false;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public long getDownloadedBytes() {
            return 0;
        }

        @Override
        public long getTotalBytes() {
            return 0;
        }

        @Override
        public void addDownloadListener(DownloadListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeDownloadListener(DownloadListener listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Extends Binder so the same object can be returned from the bind and used as a
     * DownloadService.
     */
    static class FakeDownloadService extends android.os.Binder implements com.branovex.android.downloader.DownloadService {
        private final List<com.branovex.android.downloader.Download> downloads;

        FakeDownloadService(List<? extends com.branovex.android.downloader.Download> downloads) {
            // A copy of the given list, so later changes to the caller's list do not reach it.
            this.downloads = new ArrayList<>(downloads);
        }

        @Override
        public List<com.branovex.android.downloader.Download> getCurrentDownloads() {
            return downloads;
        }
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        PlayerActivity activity = startBehindTheGate();
        PlayerController player = activity.getPlayerView().getPlayerController();
        ToggleButton toggle = activity.findViewById(R.id.play_pause_toggle);
        View bottom = activity.findViewById(R.id.player_container_bottom);
        TextView total = activity.findViewById(R.id.time_total);
        // "02:00" means the served content's duration has reached the controls; the chapter and
        // seek checks below rely on that two-minute length.
        waitUntil(() -> player.isPlaying() && toggle.isChecked() && "02:00".equals(total.getText().toString()));

        // A tap shows the controls; the toggle pauses and plays, and playing hides them again.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        toggle.performClick();
        waitUntil(() -> !player.isPlaying() && !toggle.isChecked());
        toggle.performClick();
        waitUntil(() -> player.isPlaying() && bottom.getVisibility() == View.GONE);
        // The controls are shown again before the third click, since playing hid them.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        toggle.performClick();
        waitUntil(() -> !player.isPlaying());

        ToggleButton loop = activity.findViewById(R.id.loop_toggle);
        loop.performClick();
        assertTrue(player.isLoopingEnabled());

        // Chapters: marks on the seek bar per mille of the duration, a click seeks to the chapter.
        ChapterListView chapters = activity.findViewById(R.id.chapterList);
        Chapter end = new Chapter(90000, "End");
        chapters.setChapters(Arrays.asList(new Chapter(0, "Opening"), new Chapter(30000, "Middle"), end));
        CustomSeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Chapters at 0, 30 and 90 seconds of 120 give 0, 250 and 750 per mille, which marksOf
        // reads as x positions on a 1000-pixel bar.
        assertEquals(Arrays.asList(0f, 250f, 750f), marksOf(seekBar));
        // The menu's Chapters entry shows the hidden bar that holds the chapter list.
        activity.setControlsVisible(false);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.btn_chapters));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        int selected = activity.getResources().getColor(R.color.uv_purple_dark_transparent);
        chapters.getChapterView(end).performClick();
        // Positions are in microseconds: 90000000 is the End chapter's 90000 ms.
        waitUntil(() -> player.getPosition() == 90000000L);
        // The chapter just clicked gets the selected colour.
        assertEquals(selected, backgroundOf(chapters, 2));

        // Dragging the seek bar to its middle seeks to 60 s, in the second chapter.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Half of max is half the duration, so this is 60 s, which lies between Middle at 30 s and
        // End at 90 s.
        seekBar.setProgress(seekBar.getMax() / 2);
        drag.onStopTrackingTouch(seekBar);
        // The tolerance is 10000 microseconds, that is 10 ms.
        waitUntil(() -> Math.abs(player.getPosition() - 60000000L) < 10000);
        // Selection moves to index 1, Middle, and End at index 2 loses its background on the next
        // line.
        waitUntil(() -> selected == backgroundOf(chapters, 1));
        assertEquals(Color.TRANSPARENT, backgroundOf(chapters, 2));
        TextView current = activity.findViewById(R.id.time_current);
        waitUntil(() -> "00:59".equals(current.getText().toString()));
    }

    @Test
    public void settingsDialogChoicesReachThePlayer() throws Exception {
        PlayerActivity activity = startBehindTheGate();
        PlayerController player = activity.getPlayerView().getPlayerController();
        waitUntil(player::isPlaying);

        AlertDialog audio = pick(activity, R.id.btn_languages);
        // The audio dialog's items map directly to getAudioTracks, so item 1 selects track 1.
        shadowOf(audio).clickOnItem(1);
        assertSame(player.getAudioTracks().get(1), player.getAudioTrack());

        AlertDialog subtitles = pick(activity, R.id.btn_subtitles);
        assertEquals("Off", shadowOf(subtitles).getItems()[0]);
        // Item 0 is Off, so item 1 selects subtitle track 0: the indices are offset by one.
        shadowOf(subtitles).clickOnItem(1);
        assertSame(player.getSubtitleTracks().get(0), player.getSubtitleTrack());

        AlertDialog scaling = pick(activity, R.id.btn_scaling_mode);
        assertEquals(Arrays.asList("Fit", "Crop", "Stretch"), Arrays.asList(shadowOf(scaling).getItems()));
        shadowOf(scaling).clickOnItem(1);
        assertEquals(PlayerView.SCALING_MODE_CROP, activity.getPlayerView().getScalingMode());

        VideoQualitySelectionDialogFragment.newInstance(activity).show(activity.getFragmentManager(), "quality");
        AlertDialog quality = latestDialog(activity);
        assertEquals("Auto", shadowOf(quality).getItems()[0]);
        // Auto takes item 0, so item 2 selects video quality 1.
        shadowOf(quality).clickOnItem(2);
        // The current quality changes once a chunk of the chosen format is read.
        waitUntil(() -> player.getVideoQualities().get(1) == player.getVideoQuality());
    }

    /**
     * Opens the settings popup and fires the menu listener directly for the item, after checking
     * that the item is enabled; it returns the dialog the item opened.
     */
    private AlertDialog pick(PlayerActivity activity, int itemId) throws Exception {
        activity.findViewById(R.id.settings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isEnabled());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return latestDialog(activity);
    }

    private static AlertDialog latestDialog(PlayerActivity activity) {
        // Dialogs shown through DialogFragment appear only after the pending fragment transaction
        // and the posted main-looper work have run.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Float> marksOf(CustomSeekBar seekBar) {
        final List<Float> marks = new ArrayList<>();
        // With zero padding and a 1000-pixel layout, a mark's x position equals its place on the
        // bar in per mille.
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.layout(0, 0, 1000, 40);
        // The drawing canvas records the horizontal centre of every white rectangle, which are the
        // chapter marks; all other drawing is ignored.
        seekBar.draw(new Canvas(Bitmap.createBitmap(1000, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == Color.WHITE) {
                    marks.add((left + right) / 2);
                }
            }
        });
        return marks;
    }

    private static int backgroundOf(ChapterListView chapters, int index) {
        View view = chapters.getChapterView(chapters.getChapters().get(index));
        // A chapter view with no background counts as transparent, so unselected and never-styled
        // rows compare the same.
        return view.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) view.getBackground()).getColor();
    }

    private PlayerActivity startBehindTheGate() throws Exception {
        LicenceGate.open(RuntimeEnvironment.getApplication());
        // The host's device: an AVC and an AAC decoder.
        Decoders.add("video/avc", "audio/mp4a-latm");
        // Port 0 lets the system choose a free port; the URL below reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getClass() inside the lambda is the test class, so the files are looked up in a
            // content folder next to it, for example content/stream.mpd.
            try (InputStream in = getClass().getResourceAsStream("content" + path)) {
                // Media segments: the stand-in player decodes nothing, any bytes do.
                byte[] body = path.endsWith(".m4s") ? new byte[1024] : in == null ? null : in.readAllBytes();
                // A length of -1 sends a 404 with no body, and nothing is written for it.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        return start("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd");
    }

    static PlayerActivity start(String url) {
        return controller(url).get();
    }

    private static ActivityController<PlayerActivity> controller(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("INTENT_URL", url);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * Polls for up to ten seconds of wall time and fails if the condition is still false after
     * that.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 20 ms and runs what falls due, so
            // timed UI work such as hiding the controls happens; the short sleep lets other
            // threads advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // The condition is checked once more, so a timeout fails the test with an assertion
        // instead of returning quietly.
        assertTrue(condition.call());
    }
}
