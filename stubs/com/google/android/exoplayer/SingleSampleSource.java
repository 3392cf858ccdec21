// Stand-in for the ExoPlayer 1.x API: a source whose one track is one sample, the whole resource at a URI (e.g. a side-loaded subtitle file).
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Loads the resource on a thread of its own once the track is enabled, and gives it as one sample
 * at time 0, then the end of the stream.
 */
public final class SingleSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private final Uri uri;
    private final DataSource dataSource;
    private final MediaFormat format;

    private volatile byte[] sampleData;
    private volatile IOException loadError;
    private Thread loader;
    private boolean formatSent;
    private boolean sampleSent;

    public SingleSampleSource(Uri uri, DataSource dataSource, MediaFormat format) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.format = format;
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
        return true;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getFormat(int track) {
        return format;
    }

    @Override
    public void enable(int track, long positionUs) {
        formatSent = false;
        sampleSent = false;
        if (sampleData == null && loader == null) {
            loader = new Thread("SingleSampleSource:Loader") {
                @Override
                public void run() {
                    load();
                }
            };
            loader.start();
        }
    }

    private void load() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                dataSource.open(new DataSpec(uri));
                byte[] buffer = new byte[4096];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                dataSource.close();
            }
            sampleData = out.toByteArray();
        } catch (IOException e) {
            loadError = e;
        }
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        return sampleData != null;
    }

    @Override
    public long readDiscontinuity(int track) {
        return NO_DISCONTINUITY;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        if (!formatSent) {
            formatHolder.format = format;
            formatSent = true;
            return FORMAT_READ;
        }
        if (sampleSent) {
            return END_OF_STREAM;
        }
        byte[] data = sampleData;
        if (data == null) {
            return NOTHING_READ;
        }
        sampleHolder.ensureSpaceForWrite(data.length);
        sampleHolder.data.put(data);
        sampleHolder.size = data.length;
        sampleHolder.timeUs = 0;
        sampleSent = true;
        return SAMPLE_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
        sampleSent = false;
    }

    @Override
    public long getBufferedPositionUs() {
        return sampleData != null ? TrackRenderer.END_OF_TRACK_US : 0;
    }

    @Override
    public void disable(int track) {
    }

    @Override
    public void release() {
    }
}
