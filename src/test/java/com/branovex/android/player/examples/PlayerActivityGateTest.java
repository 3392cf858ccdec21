/*
 * Runs the example app's player and error-report screens with Robolectric. The first test starts
 * PlayerActivity through PlayerActivityTest.start, checks its views, waits for it to finish, then
 * follows the ErrorReportActivity it started and that screen's bug-report button to the mail
 * intent inside a chooser. The second builds ErrorReportActivity with no extras and checks the
 * mail it sends.
 */
package com.branovex.android.player.examples;

import static com.branovex.android.player.examples.PlayerActivityTest.start;
import static com.branovex.android.player.examples.PlayerActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branovex.android.player.PlayerView;
import com.branovex.android.views.CustomSeekBar;
import com.branovex.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PlayerActivity as a user starts it: the app boots as its manifest says and the SDK classes run
 * as they are (not instrumented, so the licence libraries really fail to load).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityGateTest {

    @Test
    public void opensWithAllViewsAndReportsTheGateError() throws Exception {
        // The asset URL given here must appear in the report mail's text below.
        PlayerActivity activity = start("http://127.0.0.1:9/stream.mpd");
        assertTrue(activity.findViewById(R.id.player_View) instanceof PlayerView);
        assertTrue(activity.findViewById(R.id.seek_bar) instanceof CustomSeekBar);
        assertTrue(activity.findViewById(R.id.chapterList) instanceof ChapterListView);
        assertTrue(activity.findViewById(R.id.play_pause_toggle) instanceof ToggleButton);
        assertTrue(activity.findViewById(R.id.time_current) instanceof TextView);
        assertTrue(activity.findViewById(R.id.time_total) instanceof TextView);
        assertNotNull(activity.getTopbarExtension());
        assertNotNull(activity.findViewById(R.id.loading_progress));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loop_toggle).getVisibility());

        // The activity must finish itself before the report screen it started is looked for.
        waitUntil(activity::isFinishing);
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorReportActivity.class.getName(), report.getComponent().getClassName());
        // Built from the started intent, so its extras carry the message the screen shows.
        ErrorReportActivity errorScreen = Robolectric.buildActivity(ErrorReportActivity.class, report).setup().get();
        String shown = ((TextView) errorScreen.findViewById(R.id.errorTextView)).getText().toString();
        assertTrue(shown, shown.contains("Error while initializing the SDK"));

        errorScreen.findViewById(R.id.bugReportButton).performClick();
        // The button starts a chooser; the mail itself is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(errorScreen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Error while initializing the SDK"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Asset: http://127.0.0.1:9/stream.mpd"));
    }

    @Test
    public void errorScreenWithoutExtrasSendsAReportWithAnEmptyMessage() {
        ErrorReportActivity errorScreen = Robolectric.buildActivity(ErrorReportActivity.class).setup().get();
        errorScreen.findViewById(R.id.bugReportButton).performClick();
        Intent mail = shadowOf(errorScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Without extras the subject ends in "] - " with nothing after it, where the first test's
        // subject ended in the SDK error message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("] - "));
    }
}
