// Stand-in for the ExoPlayer 1.x API: a DASH track selector that offers each representation of one type.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;

public final class DefaultDashTrackSelector implements DashTrackSelector {

    private final int adaptationSetType;

    private DefaultDashTrackSelector(int adaptationSetType) {
        this.adaptationSetType = adaptationSetType;
    }

    /**
     * Offers every representation of the text adaptation sets as a fixed track.
     */
    public static DefaultDashTrackSelector newTextInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_TEXT);
    }

    @Override
    public void selectTracks(MediaPresentationDescription manifest, int periodIndex, Output output) {
        Period period = manifest.getPeriod(periodIndex);
        for (int i = 0; i < period.adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            if (adaptationSet.type == adaptationSetType) {
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    output.fixedTrack(manifest, periodIndex, i, j);
                }
            }
        }
    }
}
