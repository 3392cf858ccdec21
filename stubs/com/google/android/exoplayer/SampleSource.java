// Stand-in for the ExoPlayer 1.x API: a source of media samples, read through the reader it registers.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * A source of media samples for one or more tracks. A renderer calls {@link #register()} once and
 * works with the returned reader from then on.
 */
public interface SampleSource {

    /** Nothing was read. */
    int NOTHING_READ = -2;
    /** A sample was read into the holder. */
    int SAMPLE_READ = -3;
    /** A format was read into the format holder. */
    int FORMAT_READ = -4;
    /** The end of the stream was reached. */
    int END_OF_STREAM = -1;
    /** {@link SampleSourceReader#readDiscontinuity(int)} has nothing to report. */
    long NO_DISCONTINUITY = Long.MIN_VALUE;

    SampleSourceReader register();

    interface SampleSourceReader {

        void maybeThrowError() throws IOException;

        /** Returns whether the track formats and duration are known. */
        boolean prepare(long positionUs);

        int getTrackCount();

        MediaFormat getFormat(int track);

        void enable(int track, long positionUs);

        /** Returns whether data is available to read at the position. */
        boolean continueBuffering(int track, long positionUs);

        long readDiscontinuity(int track);

        int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder);

        void seekToUs(long positionUs);

        /** In µs; {@link TrackRenderer#END_OF_TRACK_US} when all is buffered, {@link TrackRenderer#UNKNOWN_TIME_US} when unknown. */
        long getBufferedPositionUs();

        void disable(int track);

        void release();
    }
}
