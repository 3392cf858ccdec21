// Stand-in for the ExoPlayer 1.x API: one representation of a DASH adaptation set.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

/**
 * A representation: its format and where its segments are. Segments are numbered; a
 * representation that is one file has the single segment 0 that spans the period.
 */
public class Representation implements FormatWrapper {

    public final Format format;
    final String baseUrl;
    private final SegmentBase segmentBase;

    public Representation(Format format, String baseUrl, SegmentBase segmentBase) {
        this.format = format;
        this.baseUrl = baseUrl;
        this.segmentBase = segmentBase;
    }

    @Override
    public Format getFormat() {
        return format;
    }

    /**
     * The initialization segment, or null when the representation has none.
     */
    public RangedUri getInitializationUri() {
        return segmentBase == null ? null : segmentBase.getInitialization(this);
    }

    public int getFirstSegmentNum() {
        return isMultiSegment() ? ((SegmentBase.MultiSegmentBase) segmentBase).getFirstSegmentNum() : 0;
    }

    /**
     * The last segment's number, or -1 when the count is open.
     */
    public int getLastSegmentNum(long periodDurationUs) {
        return isMultiSegment() ? ((SegmentBase.MultiSegmentBase) segmentBase).getLastSegmentNum(periodDurationUs) : 0;
    }

    public int getSegmentNum(long timeUs, long periodDurationUs) {
        return isMultiSegment() ? ((SegmentBase.MultiSegmentBase) segmentBase).getSegmentNum(timeUs, periodDurationUs) : 0;
    }

    /**
     * Start of the segment in µs from the start of the period.
     */
    public long getSegmentTimeUs(int segmentNum) {
        return isMultiSegment() ? ((SegmentBase.MultiSegmentBase) segmentBase).getSegmentTimeUs(segmentNum) : 0;
    }

    public long getSegmentDurationUs(int segmentNum, long periodDurationUs) {
        return isMultiSegment() ? ((SegmentBase.MultiSegmentBase) segmentBase).getSegmentDurationUs(segmentNum,
                periodDurationUs) : periodDurationUs;
    }

    public RangedUri getSegmentUri(int segmentNum) {
        if (isMultiSegment()) {
            return ((SegmentBase.MultiSegmentBase) segmentBase).getSegmentUrl(this, segmentNum);
        }
        return new RangedUri(baseUrl, null, 0, -1);
    }

    private boolean isMultiSegment() {
        return segmentBase instanceof SegmentBase.MultiSegmentBase;
    }
}
