// Stand-in for the ExoPlayer 1.x API: an HLS master playlist.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/**
 * The variants (EXT-X-STREAM-INF) and subtitle renditions (EXT-X-MEDIA TYPE=SUBTITLES) of a
 * master playlist.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;
    public final List<Variant> subtitles;

    public HlsMasterPlaylist(List<Variant> variants, List<Variant> subtitles) {
        this.variants = Collections.unmodifiableList(variants);
        this.subtitles = Collections.unmodifiableList(subtitles);
    }
}
