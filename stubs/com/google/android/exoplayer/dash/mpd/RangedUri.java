// Stand-in for the ExoPlayer 1.x API: a URI with an optional byte range, as DASH segments name them.
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

public final class RangedUri {

    /** Offset of the first byte. */
    public final long start;
    /** Number of bytes, or -1 for up to the end. */
    public final long length;
    private final String uri;

    public RangedUri(String baseUri, String referenceUri, long start, long length) {
        this.uri = MediaPresentationDescriptionParser.resolve(baseUri, referenceUri);
        this.start = start;
        this.length = length;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }
}
