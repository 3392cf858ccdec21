// Stand-in for the ExoPlayer 1.x API: chooses the format of the next chunk of an adaptive track.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

public interface FormatEvaluator {

    void enable();

    void disable();

    /**
     * Picks a format for the next chunk into the evaluation.
     *
     * @param queue The media chunks loaded and not yet read.
     * @param formats The track's formats, by decreasing bitrate.
     */
    void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats, Evaluation evaluation);

    /**
     * The result of an evaluation; it is kept and handed to each evaluation of the track.
     */
    final class Evaluation {

        /** Why the format was chosen; {@link Chunk#TRIGGER_INITIAL} until the first change. */
        public int trigger;
        /** The chosen format, or null before the first evaluation. */
        public Format format;

        public Evaluation() {
            trigger = Chunk.TRIGGER_INITIAL;
        }
    }

    /**
     * Picks the highest bitrate that fits in a share of the measured bandwidth, or a default
     * bandwidth before there is a measurement.
     */
    final class AdaptiveEvaluator implements FormatEvaluator {

        private static final long DEFAULT_MAX_INITIAL_BITRATE = 800000;
        private static final float BANDWIDTH_FRACTION = 0.75f;

        private final BandwidthMeter bandwidthMeter;

        public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public void enable() {
        }

        @Override
        public void disable() {
        }

        @Override
        public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
                             Evaluation evaluation) {
            long estimate = bandwidthMeter.getBitrateEstimate();
            long effectiveBitrate = estimate == BandwidthMeter.NO_ESTIMATE ? DEFAULT_MAX_INITIAL_BITRATE
                    : (long) (estimate * BANDWIDTH_FRACTION);
            Format ideal = formats[formats.length - 1];
            for (Format format : formats) {
                if (format.bitrate <= effectiveBitrate) {
                    ideal = format;
                    break;
                }
            }
            if (evaluation.format != null && !ideal.equals(evaluation.format)) {
                evaluation.trigger = Chunk.TRIGGER_ADAPTIVE;
            }
            evaluation.format = ideal;
        }
    }
}
