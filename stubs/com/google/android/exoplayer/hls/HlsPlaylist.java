// Stand-in for the ExoPlayer 1.x API: a parsed HLS playlist, master or media.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
}
