// Stand-in for the ExoPlayer 1.x API: how a DASH representation is split into segments.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;

import java.util.List;

/**
 * The segment information of a representation (SegmentBase, SegmentList or SegmentTemplate).
 * Times are in units of the timescale.
 */
public abstract class SegmentBase {

    /** The initialization segment, or null. */
    final RangedUri initialization;
    final long timescale;
    final long presentationTimeOffset;

    SegmentBase(RangedUri initialization, long timescale, long presentationTimeOffset) {
        this.initialization = initialization;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
    }

    /**
     * Returns the initialization segment of the given representation, or null.
     */
    public RangedUri getInitialization(Representation representation) {
        return initialization;
    }

    /**
     * A SegmentBase element: the whole media is one file (the representation's base URL).
     */
    public static class SingleSegmentBase extends SegmentBase {

        public SingleSegmentBase(RangedUri initialization, long timescale, long presentationTimeOffset) {
            super(initialization, timescale, presentationTimeOffset);
        }
    }

    /**
     * Segments numbered from startNumber, of a fixed duration or listed in a timeline.
     */
    public abstract static class MultiSegmentBase extends SegmentBase {

        final int startNumber;
        /** Fixed segment duration in timescale units; used when there is no timeline. */
        final long duration;
        final List<SegmentTimelineElement> segmentTimeline;

        MultiSegmentBase(RangedUri initialization, long timescale, long presentationTimeOffset,
                         int startNumber, long duration, List<SegmentTimelineElement> segmentTimeline) {
            super(initialization, timescale, presentationTimeOffset);
            this.startNumber = startNumber;
            this.duration = duration;
            this.segmentTimeline = segmentTimeline;
        }

        public int getFirstSegmentNum() {
            return startNumber;
        }

        /**
         * Returns the number of the last segment, or -1 when the count is open (live without a
         * known period duration).
         */
        public int getLastSegmentNum(long periodDurationUs) {
            if (segmentTimeline != null) {
                return startNumber + segmentTimeline.size() - 1;
            }
            if (periodDurationUs < 0 || duration <= 0) {
                return -1;
            }
            long durationUs = duration * 1000000L / timescale;
            return startNumber + (int) ((periodDurationUs + durationUs - 1) / durationUs) - 1;
        }

        /**
         * Start of the segment in µs from the start of the period.
         */
        public long getSegmentTimeUs(int segmentNum) {
            long time;
            if (segmentTimeline != null) {
                time = segmentTimeline.get(segmentNum - startNumber).startTime - presentationTimeOffset;
            } else {
                time = (segmentNum - startNumber) * duration;
            }
            return time * 1000000L / timescale;
        }

        public long getSegmentDurationUs(int segmentNum, long periodDurationUs) {
            if (segmentTimeline != null) {
                return segmentTimeline.get(segmentNum - startNumber).duration * 1000000L / timescale;
            }
            long durationUs = duration * 1000000L / timescale;
            if (segmentNum == getLastSegmentNum(periodDurationUs)) {
                return periodDurationUs - getSegmentTimeUs(segmentNum);
            }
            return durationUs;
        }

        /**
         * Returns the number of the segment that holds the time, clamped to the known segments.
         */
        public int getSegmentNum(long timeUs, long periodDurationUs) {
            int last = getLastSegmentNum(periodDurationUs);
            if (segmentTimeline == null) {
                int num = startNumber + (int) (timeUs * timescale / (duration * 1000000L));
                return Math.max(startNumber, last == -1 ? num : Math.min(num, last));
            }
            int num = startNumber;
            while (num < last && getSegmentTimeUs(num + 1) <= timeUs) {
                num++;
            }
            return num;
        }

        public abstract RangedUri getSegmentUrl(Representation representation, int segmentNum);
    }

    /**
     * A SegmentList element: each segment has its own URL.
     */
    public static class SegmentList extends MultiSegmentBase {

        final List<RangedUri> mediaSegments;

        public SegmentList(RangedUri initialization, long timescale, long presentationTimeOffset, int startNumber,
                           long duration, List<SegmentTimelineElement> segmentTimeline, List<RangedUri> mediaSegments) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration, segmentTimeline);
            this.mediaSegments = mediaSegments;
        }

        @Override
        public int getLastSegmentNum(long periodDurationUs) {
            return startNumber + mediaSegments.size() - 1;
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, int segmentNum) {
            return mediaSegments.get(segmentNum - startNumber);
        }
    }

    /**
     * A SegmentTemplate element: segment URLs are made from templates.
     */
    public static class SegmentTemplate extends MultiSegmentBase {

        final UrlTemplate initializationTemplate;
        final UrlTemplate mediaTemplate;

        public SegmentTemplate(RangedUri initialization, long timescale, long presentationTimeOffset, int startNumber,
                               long duration, List<SegmentTimelineElement> segmentTimeline,
                               UrlTemplate initializationTemplate, UrlTemplate mediaTemplate) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration, segmentTimeline);
            this.initializationTemplate = initializationTemplate;
            this.mediaTemplate = mediaTemplate;
        }

        @Override
        public RangedUri getInitialization(Representation representation) {
            if (initializationTemplate == null) {
                return super.getInitialization(representation);
            }
            Format format = representation.format;
            return new RangedUri(representation.baseUrl, initializationTemplate.buildUri(format.id, 0, format.bitrate, 0), 0, -1);
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, int segmentNum) {
            long time = segmentTimeline != null ? segmentTimeline.get(segmentNum - startNumber).startTime
                    : (segmentNum - startNumber) * duration;
            Format format = representation.format;
            return new RangedUri(representation.baseUrl, mediaTemplate.buildUri(format.id, segmentNum, format.bitrate, time), 0, -1);
        }
    }

    /**
     * One segment of a SegmentTimeline, its repeats already expanded.
     */
    public static class SegmentTimelineElement {

        final long startTime;
        final long duration;

        public SegmentTimelineElement(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }
}
