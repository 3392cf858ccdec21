/*
 * Turns video renderer events into calls on the shared PlayerListeners. Size changes are forwarded
 * with their pixel aspect ratio. Decoder initialization and decryption failures are wrapped as
 * error-severity BranovexPlayerException objects and fired. Dropped frames, drawing to a surface
 * and decoder-initialized events are accepted and ignored.
 */
package com.branovex.android.player;

import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

public class VideoTrackListener implements MediaCodecVideoTrackRenderer.EventListener {

    private static final String MSG_VIDEO_CRYPTO_ERROR = "Error decrypting video data";

    @NonNull
    private final PlayerListeners playerListeners;

    public VideoTrackListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The unapplied rotation is not passed on, so listeners get only width, height and pixel
        // ratio.
        playerListeners.fireVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, BranovexPlayerException.MSG_VIDEO_DECODER_INITIALIZATION, e);
        playerListeners.fireError(playerException);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Unlike the decoder case, the message is this class's own constant rather than one
        // defined on the exception class, and the CryptoException is kept as the cause.
        BranovexPlayerException playbackException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECRYPTION_ERROR, MSG_VIDEO_CRYPTO_ERROR, e);
        playerListeners.fireError(playbackException);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    }
}
