// Stand-in for the ExoPlayer 1.x API: one variant or rendition of an HLS master playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

public final class Variant implements FormatWrapper {

    /** The media playlist's URL, resolved against the master playlist. */
    public final String url;
    public final Format format;

    public Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }

    @Override
    public Format getFormat() {
        return format;
    }
}
