// Stand-in for the ExoPlayer 1.x API: one adaptation set of a DASH period.
package com.google.android.exoplayer.dash.mpd;

import java.util.Collections;
import java.util.List;

/**
 * Interchangeable representations of one kind of content, with the protections that apply to them.
 */
public class AdaptationSet {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    public final int type;
    public final List<Representation> representations;
    public final List<ContentProtection> contentProtections;

    public AdaptationSet(int type, List<Representation> representations,
                         List<ContentProtection> contentProtections) {
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
        this.contentProtections = contentProtections == null ? Collections.<ContentProtection>emptyList()
                : Collections.unmodifiableList(contentProtections);
    }

    public boolean hasContentProtection() {
        return !contentProtections.isEmpty();
    }
}
