// Stand-in for the ExoPlayer 1.x API: an HLS media playlist.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/**
 * The segments of one variant. A playlist without EXT-X-ENDLIST is live.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

    /**
     * One media segment: its URL (resolved) and its times in µs from the playlist's start.
     */
    public static final class Segment {

        public final String url;
        public final double durationSecs;
        public final long startTimeUs;

        public Segment(String url, double durationSecs, long startTimeUs) {
            this.url = url;
            this.durationSecs = durationSecs;
            this.startTimeUs = startTimeUs;
        }
    }

    public final int mediaSequence;
    public final int targetDurationSecs;
    public final List<Segment> segments;
    public final boolean live;
    /** The sum of the segment durations, in µs. */
    public final long durationUs;

    public HlsMediaPlaylist(int mediaSequence, int targetDurationSecs, boolean live, List<Segment> segments) {
        this.mediaSequence = mediaSequence;
        this.targetDurationSecs = targetDurationSecs;
        this.live = live;
        this.segments = Collections.unmodifiableList(segments);
        if (segments.isEmpty()) {
            durationUs = 0;
        } else {
            Segment last = segments.get(segments.size() - 1);
            durationUs = last.startTimeUs + (long) (last.durationSecs * 1000000);
        }
    }
}
