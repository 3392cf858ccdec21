// Stand-in for the ExoPlayer 1.x API: reads the tracks of one container format from the start of a stream.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.MediaFormat;

import java.io.IOException;
import java.io.InputStream;

public interface Extractor {

    /**
     * Reads the container's header from the stream.
     *
     * @return the formats of its tracks, each with the track's duration.
     * @throws com.google.android.exoplayer.ParserException when the stream is not of this format.
     */
    MediaFormat[] readFormats(InputStream input) throws IOException;
}
