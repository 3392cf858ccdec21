// Stand-in for the ExoPlayer 1.x API: the video renderer. It takes the surface and reports the video size from the format; it draws nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    /** The message that sets the {@link Surface} to draw on, or null to detach it. */
    public static final int MSG_SET_SURFACE = 1;

    private final EventListener eventListener;
    private Surface surface;
    private int reportedWidth = -1;
    private int reportedHeight = -1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        // The scaling mode, joining time and dropped-frame threshold are ignored, and
        // onDroppedFrames and onDrawnToSurface are never called, unlike in ExoPlayer.
        this.eventListener = eventListener;
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) throws MediaCodecUtil.DecoderQueryException {
        String mimeType = mediaFormat.mimeType;
        return MimeTypes.isVideo(mimeType) && (MimeTypes.VIDEO_UNKNOWN.equals(mimeType)
                || mediaCodecSelector.getDecoderInfo(mimeType, false) != null);
    }

    @Override
    protected void onInputFormatChanged(MediaFormat newFormat) throws ExoPlaybackException {
        super.onInputFormatChanged(newFormat);
        if (newFormat == null || newFormat.width <= 0 || newFormat.height <= 0) {
            return;
        }
        final int width = newFormat.width;
        final int height = newFormat.height;
        if (width != reportedWidth || height != reportedHeight) {
            reportedWidth = width;
            reportedHeight = height;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pixel aspect ratio is always 1 here, while ExoPlayer reports the
                        // ratio from the format.
                        eventListener.onVideoSizeChanged(width, height, 0, 1f);
                    }
                });
            }
        }
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        reportedWidth = -1;
        reportedHeight = -1;
        super.onDisabled();
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            // The surface is only stored, and nothing draws to it.
            surface = (Surface) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
