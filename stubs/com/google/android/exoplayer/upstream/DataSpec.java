// Stand-in for the ExoPlayer 1.x API: names a range of data at a URI.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.util.Arrays;

public final class DataSpec {

    /** The server may send the data gzip-compressed. */
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    /** The body of a POST request, or null for a GET. */
    public final byte[] postBody;
    /** The position of the data in the whole stream. */
    public final long absoluteStreamPosition;
    /** The position of the data in the resource at the URI. */
    public final long position;
    /** The length to read, or -1 for all that is left. */
    public final long length;
    /** A key for caching, or null. */
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, -1, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this(uri, null, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
    }

    public DataSpec(Uri uri, byte[] postBody, long absoluteStreamPosition, long position, long length,
            String key, int flags) {
        if (absoluteStreamPosition < 0 || position < 0 || (length <= 0 && length != -1)) {
            throw new IllegalArgumentException();
        }
        this.uri = uri;
        this.postBody = postBody;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + Arrays.toString(postBody) + ", " + absoluteStreamPosition + ", "
                + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
