/*
 * Subclasses ExoPlayer's MediaCodecVideoTrackRenderer without overriding anything. The single
 * constructor forwards every argument unchanged to the superclass, so decoding, DRM session
 * handling, clear-sample playback, dropped-frame reporting and event delivery all behave exactly
 * as in the library.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * The SDK's video renderer.
 */
public class ExtendedMediaCodecVideoTrackRenderer extends MediaCodecVideoTrackRenderer {

    /**
     * The parameters mirror the superclass constructor in order. maxDroppedFrameCountToNotify is
     * the dropped-frame count at which the listener is notified through eventHandler.
     */
    public ExtendedMediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                                int videoScalingMode, long allowedJoiningTimeMs,
                                                DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                                Handler eventHandler, EventListener eventListener,
                                                int maxDroppedFrameCountToNotify) {
        super(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, drmSessionManager,
                playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }
}
