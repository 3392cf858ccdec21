/*
 * Starts PlayerActivity under Robolectric with the URL taken from the url system property, then
 * pumps the main looper until playback starts, the activity finishes, or about ten seconds pass.
 * It then prints the activity's view tree. If the player started ErrorReportActivity in the
 * meantime, that intent is taken from the application's started-activity queue and its screen is
 * printed too. Printing is a depth-first walk from android.R.id.content, one line per view,
 * indented two more spaces per level.
 */
package com.branovex.android.player.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example: starts the SDK's PlayerActivity under Robolectric as an app starts it, with the
 * content URL given on the command line, and prints what the screen shows (and the error screen,
 * if the player reports an error):
 * {@code mvn -B -q test -Dtest=PlayerActivityStart -Durl=http://127.0.0.1:8000/manifest.mpd}
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityStart {

    @Test
    public void start() throws Exception {
        // Without -Durl the extra is an empty string, so the player is opened with no content URL
        // at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("INTENT_URL", System.getProperty("url", ""));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The loop runs at most 200 rounds with a 50 ms sleep each, so about ten seconds plus the
        // time spent running tasks, and it stops early once the activity is finishing.
        for (int i = 0; i < 200 && !activity.isFinishing()
                && !activity.getPlayerView().getPlayerController().isPlaying(); i++) {
            // The main looper is paused under Robolectric, so queued tasks run only here; the
            // sleep gives work on other threads time to advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        show(activity);
        // This is null when nothing was started, and then the error screen is skipped.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(ErrorReportActivity.class.getName())) {
            show(Robolectric.buildActivity(ErrorReportActivity.class, next).setup().get());
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.flush();
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // App resource IDs carry 0x7f in their top eight bits; framework IDs and generated IDs are
        // printed without a name, so getResourceEntryName is never asked for them.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof TextView) {
            // Only the first line of a long text, e.g. the error screen's stack trace.
            String text = ((TextView) view).getText().toString();
            // split always yields at least one element, so an empty text prints as two empty
            // quotes rather than failing.
            line.append(" \"").append(text.split("\n")[0]).append(text.contains("\n") ? " ...\"" : "\"");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
