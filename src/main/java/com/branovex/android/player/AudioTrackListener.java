/*
 * Turns the ExoPlayer audio renderer's failure callbacks into the SDK's error reporting. Each one
 * wraps the renderer's exception in a BranovexPlayerException with a fixed message, type and
 * severity, and passes it to the shared PlayerListeners. The object holds no state besides that
 * PlayerListeners, so every event is handled on its own, in the order the renderer delivers it.
 */
package com.branovex.android.player;

import android.media.MediaCodec;
import android.support.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;

/**
 * Turns audio renderer failures into BranovexPlayerException and forwards them through
 * playerListeners. Underrun and decoder-initialized events are not reported.
 */
public class AudioTrackListener implements MediaCodecAudioTrackRenderer.EventListener {

    /**
     * These fixed messages carry no detail about the event; the renderer's own exception is passed
     * next to the message for that.
     */
    private static final String MSG_AUDIO_TRACK_INITIALIZATION = "Error while initializing the audio track";
    private static final String MSG_AUDIO_DECODER_INITIALIZATION = "Error while initializing the audio decoder";
    private static final String MSG_AUDIO_CRYPTO_ERROR = "Error decrypting audio data";
    private static final String MSG_AUDIO_WRITE = "Error while writing data to the audio track";
    @NonNull
    private final PlayerListeners playerListeners;

    public AudioTrackListener(@NonNull final PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    // --- MediaCodecAudioTrackRenderer.EventListener

    @Override
    public void onAudioTrackInitializationError(final AudioTrack.InitializationException e) {
        // Track setup failures are reported at error severity, together with the renderer's
        // exception, so listeners can inspect the cause.
        final BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AUDIO_TRACK_INITIALIZATION, MSG_AUDIO_TRACK_INITIALIZATION, e);
        playerListeners.fireError(playerException);
    }


    @Override
    public void onAudioTrackWriteError(final AudioTrack.WriteException e) {
        // Write failures are the only event here reported as a warning rather than an error.
        final BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION, MSG_AUDIO_WRITE, e);
        playerListeners.fireError(playerException);
    }

    @Override
    public void onAudioTrackUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onDecoderInitializationError(final MediaCodecTrackRenderer.DecoderInitializationException e) {
        // A decoder setup failure is reported at error severity, like a track setup failure.
        final BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION, MSG_AUDIO_DECODER_INITIALIZATION, e);
        playerListeners.fireError(playerException);
    }

    @Override
    public void onCryptoError(final MediaCodec.CryptoException e) {
        // Decryption failures get their own type, so listeners can tell decryption problems apart
        // from track or decoder setup problems.
        final BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AUDIO_DECRYPTION_ERROR, MSG_AUDIO_CRYPTO_ERROR, e);
        playerListeners.fireError(playerException);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

    }
}
