package com.branovex.android.player;

/**
 * Track renderer plugin for Widevine protected audio and video.
 */
public class WidevineTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    public TrackRendererBuilder create() {
        return new WidevineTrackRendererBuilder();
    }
}
