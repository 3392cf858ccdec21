// Stand-in for the ExoPlayer 1.x API: the audio renderer. It takes volume and playback params and plays no sound.
package com.google.android.exoplayer;

import android.media.AudioFormat;
import android.media.PlaybackParams;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /** The message that sets the volume, a Float from 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;
    /** The message that sets the {@link PlaybackParams}. */
    public static final int MSG_SET_PLAYBACK_PARAMS = 2;

    private final AudioCapabilities audioCapabilities;
    private float volume = 1f;
    private float speed = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        // The stream type is ignored and the listener's audio-track callbacks are never called
        // here, while the ExoPlayer renderer plays on that stream and reports track errors and
        // underruns.
        this.audioCapabilities = audioCapabilities;
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) throws MediaCodecUtil.DecoderQueryException {
        String mimeType = mediaFormat.mimeType;
        return MimeTypes.isAudio(mimeType) && (MimeTypes.AUDIO_UNKNOWN.equals(mimeType)
                || isPassthroughSupported(mimeType) || mediaCodecSelector.getDecoderInfo(mimeType, false) != null);
    }

    /** Whether the audio output takes the encoded audio as it is (AC-3, E-AC-3 over HDMI). */
    private boolean isPassthroughSupported(String mimeType) {
        if (audioCapabilities == null) {
            return false;
        }
        if (MimeTypes.AUDIO_AC3.equals(mimeType)) {
            return audioCapabilities.supportsEncoding(AudioFormat.ENCODING_AC3);
        }
        return MimeTypes.AUDIO_E_AC3.equals(mimeType) && audioCapabilities.supportsEncoding(AudioFormat.ENCODING_E_AC3);
    }

    @Override
    float getPlaybackSpeed() {
        return speed;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            // The volume is only stored here, while ExoPlayer applies it to its AudioTrack.
            volume = (Float) message;
        } else if (messageType == MSG_SET_PLAYBACK_PARAMS) {
            speed = ((PlaybackParams) message).getSpeed();
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
