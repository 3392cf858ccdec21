// Stand-in for the ExoPlayer 1.x API: shares timestamp adjustment between HLS chunk sources.
package com.google.android.exoplayer.hls;

/**
 * Segments are not demuxed here, so their timestamps need no adjusting; segment times come from
 * the playlists.
 */
public final class PtsTimestampAdjusterProvider {
}
