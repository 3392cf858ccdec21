/*
 * Runs the app end to end rather than testing it. It starts the local PrimeTime server, points
 * AppDB's API URL at it and launches MainActivity with the content URL, title and token from
 * system properties. It then advances the main looper in step with real time and prints each
 * visible view's state before and after a centre key press. Once the screen is destroyed, it
 * prints the exceptions Crashlytics holds and the play events the server received, then stops the
 * server. Nothing is asserted: the results are read from standard output.
 */
package com.lorritro.primetime.tv;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppDB;
import com.lorritro.primetime.server.PrimeTimeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): boots PrimeTimeAPP under Robolectric with the PrimeTime server
 * stand-in on loopback, launches MainActivity as the launcher would, with the content and title of
 * the command line, and prints what the screen shows, before and after a key press, and what the
 * server received once the screen is closed.
 * <pre>mvn -B -q test -Dtest=AppStart -Durl=http://host/video.mp4 -Dtitle="A title" [-Dtoken=play-token]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. The API URL must be stored before the activity
        // is built, so the app's requests reach this server.
        PrimeTimeServer server = new PrimeTimeServer(0);
        AppDB.getInstance().setDBValue(AppConstants.API_URL, server.getUrl());

        // When the properties are not given, url and title default to empty strings and the token
        // to "start-token".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("INTENT_URL", System.getProperty("url", ""))
                .putExtra(AppConstants.MOVIE_TITLE, System.getProperty("title", ""))
                .putExtra(AppConstants.PLAY_TOKEN, System.getProperty("token", "start-token"));
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the launcher would.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(2000);
        print("Screen", app.get());

        // Goes through dispatchKeyEvent, the window's full key path, and sends both the down and
        // the up event.
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        run(500);
        print("Screen after a key press", app.get());

        // Crashlytics.getInstance() may be null, in which case an empty list is printed.
        System.out.println("Errors reported to Crashlytics: " + (Crashlytics.getInstance() == null ? "[]"
                : Crashlytics.getInstance().exceptions));
        app.pause().stop().destroy();
        // The activity is destroyed first, and the events are read only after the screen has
        // closed.
        System.out.println("Play events the server received: " + server.awaitEvents(1, 5000));
        server.stop();
    }

    /** Runs the main thread and the background threads for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        // Each 50 ms step advances the paused main looper's clock by 50 ms and sleeps 50 ms of
        // real time, so background threads keep pace with the looper; run(2000) is 40 steps.
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(String title, MainActivity activity) {
        StringBuilder out = new StringBuilder("---- " + title + " ----\n");
        describe(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    /** One line for each view the user sees that shows something. */
    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        // Ids whose top byte is 0x7f belong to the app's own resources and are printed by their
        // entry name. Other ids, and views without one, fall back to the class's simple name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        // Each view that shows something gets one line: non-empty text, a seek bar's progress and
        // max with its enabled state, a spinning progress bar, a described image with its icon and
        // focus, or the player view. SeekBar is tested before ProgressBar because a SeekBar is
        // also a ProgressBar.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(name).append(": \"").append(((TextView) view).getText()).append("\"\n");
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax())
                    .append(bar.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ProgressBar) {
            out.append(name).append(": spinning\n");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            ImageView image = (ImageView) view;
            // Robolectric records the resource id a drawable was created from. A value of 0 means
            // there is none, so no icon name is printed.
            int icon = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
            out.append(name).append(": [").append(view.getContentDescription()).append(']')
                    .append(icon > 0 ? " icon " + view.getResources().getResourceEntryName(icon) : "")
                    .append(view.isFocused() ? " (focused)" : "").append('\n');
        } else if (view.getClass().getSimpleName().equals("PlayerView")) {
            out.append(name).append(": video\n");
        }
        // Children are walked even when their parent printed a line, while a hidden parent returns
        // early and skips its whole subtree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
