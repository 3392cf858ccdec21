// Stand-in for the ExoPlayer 1.x API: a UTCTiming element of a DASH manifest.
package com.google.android.exoplayer.dash.mpd;

public class UtcTimingElement {

    public final String schemeIdUri;
    public final String value;

    public UtcTimingElement(String schemeIdUri, String value) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
    }

    @Override
    public String toString() {
        return schemeIdUri + ", " + value;
    }
}
