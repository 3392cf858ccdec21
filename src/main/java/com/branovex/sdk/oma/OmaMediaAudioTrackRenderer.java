package com.branovex.sdk.oma;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Audio renderer for OMA protected content. The OMA session manager holds its keys in the OMA
 * agent and has no MediaCrypto, so the decoder is set up without one.
 */
class OmaMediaAudioTrackRenderer extends MediaCodecAudioTrackRenderer {

    OmaMediaAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                               DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                               Handler eventHandler, EventListener eventListener,
                               AudioCapabilities audioCapabilities, int streamType) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler,
                eventListener, audioCapabilities, streamType);
    }
}
