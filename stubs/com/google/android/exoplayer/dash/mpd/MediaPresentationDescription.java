// Stand-in for the ExoPlayer 1.x API: a parsed DASH manifest (MPD).
package com.google.android.exoplayer.dash.mpd;

import java.util.Collections;
import java.util.List;

/**
 * A DASH media presentation: whether it is live (dynamic), its times in ms (-1 when unknown)
 * and its periods.
 */
public class MediaPresentationDescription {

    /** Wall clock time in ms at which the first segment of a dynamic presentation became available. */
    public final long availabilityStartTime;
    /** The presentation's duration in ms, or -1. */
    public final long duration;
    public final boolean dynamic;
    /** How often a dynamic manifest is to be reloaded, in ms, or -1. */
    public final long minUpdatePeriod;
    /** How far back a dynamic presentation may be seeked, in ms, or -1 for all of it. */
    public final long timeShiftBufferDepth;
    public final UtcTimingElement utcTiming;
    private final List<Period> periods;

    public MediaPresentationDescription(long availabilityStartTime, long duration,
                                        boolean dynamic, long minUpdatePeriod, long timeShiftBufferDepth,
                                        UtcTimingElement utcTiming, List<Period> periods) {
        this.availabilityStartTime = availabilityStartTime;
        this.duration = duration;
        this.dynamic = dynamic;
        this.minUpdatePeriod = minUpdatePeriod;
        this.timeShiftBufferDepth = timeShiftBufferDepth;
        this.utcTiming = utcTiming;
        this.periods = periods == null ? Collections.<Period>emptyList() : periods;
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    /**
     * The period's duration in ms: up to the next period's start, or for the last period up to the
     * end of the presentation; -1 when that is unknown.
     */
    public final long getPeriodDuration(int index) {
        if (index == periods.size() - 1) {
            return duration == -1 ? -1 : duration - periods.get(index).startMs;
        }
        return periods.get(index + 1).startMs - periods.get(index).startMs;
    }
}
