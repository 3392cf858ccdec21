// Stand-in for the ExoPlayer 1.x API: a data source that reads from a URI.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    /** The URI of the open source, or null when it is not open. */
    String getUri();
}
