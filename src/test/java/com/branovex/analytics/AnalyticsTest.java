/*
 * Opens a local file through PlayerController and checks, in order, what a registered analytics
 * connection receives. The first event is player_stream_open, with the path as a file URL and the
 * start position as a metric. The second is a global event that carries the same path attribute.
 */
package com.branovex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.branovex.android.player.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    @Test
    public void connectionReceivesStreamOpenEvents() throws Exception {
        final List<AnalyticsEvent> events = new ArrayList<>();
        // The assertions follow open directly, so the test expects every event to be delivered
        // before open returns.
        Analytics.addConnection(new AnalyticsConnection() {
            @Override
            public void send(AnalyticsEvent event) {
                events.add(event);
            }
        });

        Bundle bundle = new Bundle();
        // A path without a protocol is reported as a file URL.
        bundle.putString("INTENT_URL", "/sdcard/movie.mp4");
        bundle.putLong("INTENT_POSITION_TO_PLAY", 5000000L);
        new PlayerController(RuntimeEnvironment.getApplication()).open(bundle);

        assertEquals(2, events.size());
        AnalyticsEvent open = events.get(0);
        assertEquals("player_stream_open", open.getType());
        assertFalse(open.isGlobal());
        assertEquals(Collections.singletonMap("path", "file:///sdcard/movie.mp4"), open.getAttributes());
        // Metrics come back as doubles, so the long 5000000 is expected as 5000000.0.
        assertEquals(Collections.singletonMap("position", 5000000.0), open.getMetrics());
        AnalyticsEvent global = events.get(1);
        // The global event has no type of its own, and its only attribute is the path.
        assertNull(global.getType());
        assertTrue(global.isGlobal());
        assertEquals(Collections.singletonMap("path", "file:///sdcard/movie.mp4"), global.getAttributes());
    }
}
