package com.branovex.android.player;

/**
 * Track renderer plugin for Playready protected audio and video.
 */
public class PlayreadyTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    public TrackRendererBuilder create() {
        return new PlayreadyTrackRendererBuilder();
    }
}
