package com.branovex.sdk.oma;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Video renderer for OMA protected content. The OMA session manager holds its keys in the OMA
 * agent and has no MediaCrypto, so the decoder is set up without one.
 */
class OmaMediaVideoTrackRenderer extends MediaCodecVideoTrackRenderer {

    OmaMediaVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                               int videoScalingMode, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager,
                               boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
                               int maxDroppedFrameCountToNotify) {
        super(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, drmSessionManager,
                playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }
}
