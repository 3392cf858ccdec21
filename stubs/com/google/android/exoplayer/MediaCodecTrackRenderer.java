// Stand-in for the ExoPlayer 1.x API: a renderer that would decode its track with MediaCodec. It finds the decoder and opens the DRM session, and decodes nothing.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

/**
 * Reads the samples of its track as the playback position passes them, finds the device's decoder
 * for the format, and waits for the DRM keys when the media is protected. The samples are dropped,
 * not decoded.
 */
public abstract class MediaCodecTrackRenderer extends SampleSourceTrackRenderer {

    public interface EventListener {

        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    /** The device has no decoder for the format, or it could not be set up. */
    public static class DecoderInitializationException extends Exception {

        public DecoderInitializationException(MediaFormat mediaFormat, Throwable cause) {
            super("Decoder init failed: " + mediaFormat, cause);
        }
    }

    /** The most samples read in one turn of the playback loop. */
    private static final int MAX_READS_PER_WORK = 100;

    protected final Handler eventHandler;
    protected final MediaCodecSelector mediaCodecSelector;
    private final EventListener eventListener;
    private final DrmSessionManager drmSessionManager;
    private final boolean playClearSamplesWithoutKeys;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);

    private MediaFormat format;
    private boolean drmSessionOpened;
    private String decoderName;
    private boolean decoderInitialized;
    private boolean samplePending;
    private boolean inputEnded;
    private boolean sourceIsReady;
    private long positionUs;

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener) {
        super(source);
        this.mediaCodecSelector = mediaCodecSelector;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        super.onEnabled(track, positionUs, joining);
        // Until the source gives a format, the track's own format stands for it.
        format = null;
        onInputFormatChanged(getFormat(track));
    }

    @Override
    protected void onDiscontinuity(long positionUs) throws ExoPlaybackException {
        // ExoPlayer also flushes its codec at a discontinuity, but this stub has no codec and only
        // resets its read state.
        samplePending = false;
        inputEnded = false;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady)
            throws ExoPlaybackException {
        this.sourceIsReady = sourceIsReady;
        this.positionUs = positionUs;
        // Unlike ExoPlayer, which queues samples into codec input buffers, this stub holds at most
        // one read sample and lets it go once the playback position reaches its time.
        for (int i = 0; i < MAX_READS_PER_WORK && !inputEnded; i++) {
            if (samplePending) {
                if (sampleHolder.timeUs > positionUs) {
                    break;
                }
                samplePending = false;
            }
            sampleHolder.clearData();
            int result = readSource(positionUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                if (formatHolder.drmInitData != null && drmSessionManager != null && !drmSessionOpened) {
                    drmSessionManager.open(formatHolder.drmInitData);
                    drmSessionOpened = true;
                }
                onInputFormatChanged(formatHolder.format);
            } else if (result == SampleSource.SAMPLE_READ) {
                samplePending = true;
            } else if (result == SampleSource.END_OF_STREAM) {
                inputEnded = true;
            } else {
                break;
            }
        }
        maybeInitDecoder();
    }

    /** Whether the DRM session lets samples play: it has keys, or clear samples may play without. */
    private boolean drmReady() throws ExoPlaybackException {
        if (!drmSessionOpened) {
            return true;
        }
        int drmState = drmSessionManager.getState();
        if (drmState == DrmSessionManager.STATE_ERROR) {
            throw new ExoPlaybackException(drmSessionManager.getError());
        }
        return drmState == DrmSessionManager.STATE_OPENED_WITH_KEYS
                || (drmState == DrmSessionManager.STATE_OPENED && playClearSamplesWithoutKeys);
    }

    private void maybeInitDecoder() throws ExoPlaybackException {
        if (decoderInitialized || format == null || !drmReady()) {
            return;
        }
        String mimeType = format.mimeType;
        boolean secure = drmSessionOpened && drmSessionManager.requiresSecureDecoderComponent(mimeType);
        long startMs = SystemClock.elapsedRealtime();
        DecoderInfo decoderInfo;
        try {
            // The decoder is only looked up, so no MediaCodec is created, configured or started
            // and no crypto error can arise, unlike in ExoPlayer.
            decoderInfo = mediaCodecSelector.getDecoderInfo(mimeType, secure);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw decoderInitError(new DecoderInitializationException(format, e));
        }
        if (decoderInfo == null && !MimeTypes.AUDIO_UNKNOWN.equals(mimeType)
                && !MimeTypes.VIDEO_UNKNOWN.equals(mimeType)) {
            throw decoderInitError(new DecoderInitializationException(format, null));
        }
        decoderName = decoderInfo == null ? null : decoderInfo.name;
        decoderInitialized = true;
        final String name = decoderName;
        final long endMs = SystemClock.elapsedRealtime();
        final long durationMs = endMs - startMs;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitialized(name, endMs, durationMs);
                }
            });
        }
    }

    private ExoPlaybackException decoderInitError(final DecoderInitializationException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitializationError(e);
                }
            });
        }
        return new ExoPlaybackException(e);
    }

    /** Called with each new format of the track. */
    protected void onInputFormatChanged(MediaFormat newFormat) throws ExoPlaybackException {
        MediaFormat oldFormat = format;
        format = newFormat;
        if (oldFormat != null && newFormat != null && !mimeTypesEqual(oldFormat, newFormat)) {
            decoderInitialized = false;
        }
    }

    private static boolean mimeTypesEqual(MediaFormat a, MediaFormat b) {
        return a.mimeType == null ? b.mimeType == null : a.mimeType.equals(b.mimeType);
    }

    /** Ended once the source has ended and playback has reached the end of the track (when known). */
    @Override
    protected boolean isEnded() {
        // ExoPlayer ends once its codec has output the end-of-stream buffer, but without a codec
        // this stub waits for the position to pass the format's duration.
        return inputEnded && !samplePending
                && (format == null || format.durationUs < 0 || positionUs >= format.durationUs);
    }

    @Override
    protected boolean isReady() {
        try {
            // ExoPlayer also counts a decoded output buffer it is holding, but this stub has no
            // decoder output and counts a pending sample instead.
            return format != null && decoderInitialized && drmReady()
                    && (sourceIsReady || samplePending || inputEnded);
        } catch (ExoPlaybackException e) {
            // The engine then asks for the error through maybeThrowError.
            return false;
        }
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
        drmReady();
        super.maybeThrowError();
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        format = null;
        decoderInitialized = false;
        samplePending = false;
        inputEnded = false;
        try {
            if (drmSessionOpened) {
                drmSessionManager.close();
                drmSessionOpened = false;
            }
        } finally {
            super.onDisabled();
        }
    }
}
