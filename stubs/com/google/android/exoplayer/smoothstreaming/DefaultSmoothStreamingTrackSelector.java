// Stand-in for the ExoPlayer 1.x API: a Smooth Streaming track selector that offers each track of one type.
package com.google.android.exoplayer.smoothstreaming;

public final class DefaultSmoothStreamingTrackSelector implements SmoothStreamingTrackSelector {

    private final int streamElementType;

    private DefaultSmoothStreamingTrackSelector(int streamElementType) {
        this.streamElementType = streamElementType;
    }

    /**
     * Offers every track of the text stream elements as a fixed track.
     */
    public static DefaultSmoothStreamingTrackSelector newTextInstance() {
        return new DefaultSmoothStreamingTrackSelector(SmoothStreamingManifest.StreamElement.TYPE_TEXT);
    }

    @Override
    public void selectTracks(SmoothStreamingManifest manifest, Output output) {
        for (int i = 0; i < manifest.streamElements.length; i++) {
            if (manifest.streamElements[i].type == streamElementType) {
                for (int j = 0; j < manifest.streamElements[i].tracks.length; j++) {
                    output.fixedTrack(manifest, i, j);
                }
            }
        }
    }
}
