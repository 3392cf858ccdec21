// Stand-in for the ExoPlayer 1.x API: thrown when media or a manifest cannot be parsed.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
