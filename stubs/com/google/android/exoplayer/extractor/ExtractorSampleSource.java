// Stand-in for the ExoPlayer 1.x API: a source for a media file (e.g. MP4) whose tracks its extractor reads from the file's header. It loads no samples.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares by reading the file's header on a loader thread with the first extractor that takes it.
 * Each enabled track gives its format, then ends once playback passes the track's duration.
 */
public final class ExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private final Uri uri;
    private final DataSource dataSource;
    private final Extractor[] extractors;

    private volatile MediaFormat[] formats;
    private volatile IOException loadError;
    private Thread loader;
    private boolean[] formatSent;

    /**
     * The allocator and requested buffer size are ignored, as no samples are buffered.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.extractors = extractors;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (loadError != null) {
            throw loadError;
        }
    }

    @Override
    public boolean prepare(long positionUs) {
        if (formats != null) {
            return true;
        }
        if (loader == null) {
            loader = new Thread("ExtractorSampleSource:Loader") {
                @Override
                public void run() {
                    load();
                }
            };
            loader.start();
        }
        return false;
    }

    private void load() {
        IOException lastError = null;
        // A ParserException tries the next extractor on a fresh open, and any other IOException
        // ends loading with no retry, unlike the library, which retries failed loads.
        for (Extractor extractor : extractors) {
            try {
                dataSource.open(new DataSpec(uri));
                try {
                    MediaFormat[] read = extractor.readFormats(new DataSourceInputStream(dataSource));
                    formatSent = new boolean[read.length];
                    formats = read;
                    return;
                } finally {
                    dataSource.close();
                }
            } catch (ParserException e) {
                lastError = e;
            } catch (IOException e) {
                loadError = e;
                return;
            }
        }
        loadError = lastError != null ? lastError : new ParserException("No extractor for " + uri);
    }

    @Override
    public int getTrackCount() {
        return formats.length;
    }

    @Override
    public MediaFormat getFormat(int track) {
        return formats[track];
    }

    @Override
    public void enable(int track, long positionUs) {
        formatSent[track] = false;
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        return true;
    }

    @Override
    public long readDiscontinuity(int track) {
        return NO_DISCONTINUITY;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        if (!formatSent[track]) {
            formatHolder.format = formats[track];
            formatSent[track] = true;
            return FORMAT_READ;
        }
        long durationUs = formats[track].durationUs;
        // No sample is ever returned: after its format, a track ends once positionUs reaches its
        // duration, e.g. 10000000 for a 10 s track.
        return durationUs >= 0 && positionUs >= durationUs ? END_OF_STREAM : NOTHING_READ;
    }

    /**
     * Does nothing, where the library restarts loading at the new position.
     */
    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public long getBufferedPositionUs() {
        return TrackRenderer.END_OF_TRACK_US;
    }

    @Override
    public void disable(int track) {
    }

    @Override
    public void release() {
    }

    /** Reads a data source that is open as a stream. */
    private static final class DataSourceInputStream extends InputStream {

        private final DataSource dataSource;
        private final byte[] single = new byte[1];

        DataSourceInputStream(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public int read() throws IOException {
            return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return length == 0 ? 0 : dataSource.read(buffer, offset, length);
        }
    }
}
