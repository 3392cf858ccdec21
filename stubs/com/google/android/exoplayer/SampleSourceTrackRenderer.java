// Stand-in for the ExoPlayer 1.x API: a renderer that reads one track of one of its sample sources.
package com.google.android.exoplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes every track of its sources that {@link #handlesTrack(MediaFormat)} accepts, as one list
 * of tracks, and reads the enabled one.
 */
public abstract class SampleSourceTrackRenderer extends TrackRenderer {

    private final SampleSource.SampleSourceReader[] sources;
    private int[] handledSourceIndices;
    private int[] handledSourceTrackIndices;
    private SampleSource.SampleSourceReader enabledSource;
    private int enabledSourceTrackIndex;
    private long durationUs;

    /** Null slots among the sources are left out (callers pass an array with a slot per track). */
    public SampleSourceTrackRenderer(SampleSource... sources) {
        List<SampleSource.SampleSourceReader> readers = new ArrayList<>();
        for (SampleSource source : sources) {
            if (source != null) {
                readers.add(source.register());
            }
        }
        this.sources = readers.toArray(new SampleSource.SampleSourceReader[readers.size()]);
    }

    @Override
    protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        boolean allPrepared = true;
        for (SampleSource.SampleSourceReader source : sources) {
            allPrepared &= source.prepare(positionUs);
        }
        if (!allPrepared) {
            return false;
        }
        List<int[]> handled = new ArrayList<>();
        long duration = 0;
        for (int s = 0; s < sources.length; s++) {
            for (int t = 0; t < sources[s].getTrackCount(); t++) {
                MediaFormat format = sources[s].getFormat(t);
                boolean handles;
                try {
                    handles = handlesTrack(format);
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    throw new ExoPlaybackException(e);
                }
                if (handles) {
                    handled.add(new int[] {s, t});
                    if (duration != UNKNOWN_TIME_US) {
                        long trackDurationUs = format.durationUs;
                        if (trackDurationUs == UNKNOWN_TIME_US) {
                            duration = UNKNOWN_TIME_US;
                        } else if (trackDurationUs != MATCH_LONGEST_US) {
                            duration = Math.max(duration, trackDurationUs);
                        }
                    }
                }
            }
        }
        durationUs = duration;
        handledSourceIndices = new int[handled.size()];
        handledSourceTrackIndices = new int[handled.size()];
        for (int i = 0; i < handled.size(); i++) {
            handledSourceIndices[i] = handled.get(i)[0];
            handledSourceTrackIndices[i] = handled.get(i)[1];
        }
        return true;
    }

    /** Whether this renderer plays tracks of the given format. */
    protected abstract boolean handlesTrack(MediaFormat mediaFormat) throws MediaCodecUtil.DecoderQueryException;

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        enabledSource = sources[handledSourceIndices[track]];
        enabledSourceTrackIndex = handledSourceTrackIndices[track];
        enabledSource.enable(enabledSourceTrackIndex, positionUs);
        onDiscontinuity(positionUs);
    }

    @Override
    protected final void seekTo(long positionUs) throws ExoPlaybackException {
        enabledSource.seekToUs(positionUs);
        onDiscontinuity(positionUs);
    }

    @Override
    protected final void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        positionUs = checkForDiscontinuity(positionUs);
        boolean sourceIsReady = enabledSource.continueBuffering(enabledSourceTrackIndex, positionUs);
        doSomeWork(positionUs, elapsedRealtimeUs, sourceIsReady);
    }

    /** The renderer's work; {@code sourceIsReady} tells whether its source has data at the position. */
    protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady)
            throws ExoPlaybackException;

    /** Called when the position jumps (enable, seek, or a discontinuity of the source). */
    protected abstract void onDiscontinuity(long positionUs) throws ExoPlaybackException;

    private long checkForDiscontinuity(long positionUs) throws ExoPlaybackException {
        long discontinuityPositionUs = enabledSource.readDiscontinuity(enabledSourceTrackIndex);
        if (discontinuityPositionUs != SampleSource.NO_DISCONTINUITY) {
            onDiscontinuity(discontinuityPositionUs);
            return discontinuityPositionUs;
        }
        return positionUs;
    }

    /** Reads the next format or sample of the enabled track; returns a {@link SampleSource} result. */
    protected final int readSource(long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        return enabledSource.readData(enabledSourceTrackIndex, positionUs, formatHolder, sampleHolder);
    }

    @Override
    protected long getBufferedPositionUs() {
        return enabledSource.getBufferedPositionUs();
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
        try {
            if (enabledSource != null) {
                enabledSource.maybeThrowError();
            } else {
                for (SampleSource.SampleSourceReader source : sources) {
                    source.maybeThrowError();
                }
            }
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }

    @Override
    protected int getTrackCount() {
        return handledSourceTrackIndices.length;
    }

    @Override
    protected MediaFormat getFormat(int track) {
        return sources[handledSourceIndices[track]].getFormat(handledSourceTrackIndices[track]);
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        enabledSource.disable(enabledSourceTrackIndex);
        enabledSource = null;
    }

    @Override
    protected void onReleased() throws ExoPlaybackException {
        for (SampleSource.SampleSourceReader source : sources) {
            source.release();
        }
    }
}
