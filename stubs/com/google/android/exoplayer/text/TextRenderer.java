// Stand-in for the ExoPlayer 1.x API: shows the cues that the text renderer gives it.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    /** The cues to show from now on; an empty list hides them. */
    void onCues(List<Cue> cues);
}
