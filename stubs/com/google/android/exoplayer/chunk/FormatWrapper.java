// Stand-in for the ExoPlayer 1.x API: anything that carries a Format.
package com.google.android.exoplayer.chunk;

public interface FormatWrapper {

    Format getFormat();
}
