package com.branovex.android.player.exceptions;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Generic player exception that provides the following information for an occurred error:
 * <p>
 * 1. severity: The severity of the error.
 * 2. type: The type of error based on the video playback components.
 * 3. exception: The original error as thrown.
 * 4. error message: The error message if any
 */
@SuppressWarnings("JavadocReference")
public class BranovexPlayerException extends Exception {

    private static final String TAG = "BranovexPlayerException";

    // Errors types

    /**
     * <code>TYPE_AUDIO_TRACK_INITIALIZATION</code> is raised if we could not initialize the audio track and in all cases we should report this error.
     * In some cases the error might be raised due to a concurrent access to the audio hardware or an empty gain table for the given device
     * or any other unexpected exception must cause the error. <b>Rising this error is generally unexpected and means that the device cannot
     * play audio</b>
     */
    public static final int TYPE_AUDIO_TRACK_INITIALIZATION = 1;

    /**
     * <code>TYPE_AUDIO_DECODER_INITIALIZATION</code> is raised if we could not initialize the audio decoder and in all cases we should report this error.
     * In some cases the error might be raised due to a decoder busy or not being able to get the estimated PTS for the audio frame.
     * This should be always reported and in some cases can mean that the device could not support the media codec or it is corrupt.
     */
    public static final int TYPE_AUDIO_DECODER_INITIALIZATION = 2;

    /**
     * <code>TYPE_AUDIO_WRITE_ERROR</code> is raised if we reach the queue size limit (AUDIO_TRACK_MAX_QUEUE_SIZE) in the audio receiver.
     * Generally rising this error means that something went wrong in the audio thread or the audio is corrupt and we should report it.
     */
    public static final int TYPE_AUDIO_WRITE_ERROR = 3;

    /**
     * <code>TYPE_AUDIO_DECRYPTION_ERROR</code> is raised if the audio could not be decrypted.
     */
    public static final int TYPE_AUDIO_DECRYPTION_ERROR = 4;

    /**
     * <code>TYPE_VIDEO_DECODER_INITIALIZATION</code> is raised if we could not initialize the video decoder. This error should be always reported
     * and in some cases can mean that the device could not support the media profile or it is corrupt.
     */
    public static final int TYPE_VIDEO_DECODER_INITIALIZATION = 5;

    /**
     * <code>TYPE_VIDEO_DECRYPTION_ERROR</code> is raised if we first detected an out of spec decryption error during the processing of the CDM buffers. This error should be always reported
     * and in some cases can mean that the device could not support the media profile or it is corrupt.
     */
    public static final int TYPE_VIDEO_DECRYPTION_ERROR = 6;

    /**
     * <code>TYPE_MANIFEST_LOADING_FAILED</code> is raised if we failed to to parse manifest. It means that the player will not attempt to work around this error and
     * eventually it will exit. Manifests can fail to parse when there is unusual content, that breaks the DASH/HLS/etc specification and also in
     * case of server issues, abnormally high latency or interrupted connections.
     * <p>
     * Whenever you encounter parsing errors you should report them.
     */
    public static final int TYPE_MANIFEST_LOADING_FAILED = 7;
    /**
     * These texts are shared messages for the matching TYPE constants, so callers report the same
     * wording.
     */
    public static final String MSG_MANIFEST_LOADING_FAILED = "Error while loading the manifest";
    public static final String MSG_VIDEO_DECODER_INITIALIZATION = "Error while initializing the video decoder";

    /**
     * <code>TYPE_SDK_INIT_ERROR</code> is raised if we failed to to initialize the underlying play-back sdk for some reason. Error should be rare
     * under normal circumstances or not present at all.
     */
    public static final int TYPE_SDK_INIT_ERROR = 8;

    /**
     * <code>TYPE_NO_RENDERER_FOUND</code> is raised if we could not initialize any renderer needed for audio or video playback. In that case we can neither render audio or video.
     * <p>
     * Generally rising this error means that the code has an issue and the builder could not build any renderer. <b>You should be able to play audio/video</b>
     */
    public static final int TYPE_NO_RENDERER_FOUND = 9;

    /**
     * <code>TYPE_NO_PLAYABLE_CONTENT</code> is raised if there is no video or audio content to be played at all (e.g Audio advertisement can only have audio). It is raised by the code
     * internal logic and it is generally unexpected. Should only occur when there is unusual manifest. Is worth to report this error because
     * it means that there is broken manifest.
     */
    public static final int TYPE_NO_PLAYABLE_CONTENT = 10;

    /**
     * <code>TYPE_PLAYBACK_ERROR</code> is a rare error that can be raised due to time-outs or other problems in audio or video component.
     * You know that this error occurs when we have rejected operation <code>{@see Player#startPlayback}</code>.
     * It should be very rare and it has high severity level, explaining issues as dead server or corrupt manifest.
     */
    public static final int TYPE_PLAYBACK_ERROR = 11;

    /**
     * <code>TYPE_API_MISMATCH</code> is raised when the API versions do not match during {@link Player#init}
     */
    public static final int TYPE_API_MISMATCH = 12;

    /**
     * <code>TYPE_UNSUPPORTED_DRM</code> is raised when the given content can not be decrypted by the device or the player.
     */
    public static final int TYPE_UNSUPPORTED_DRM = 13;

    /**
     * <code>TYPE_SDK_NOT_INITIALIZED</code> is raised when SDK is not initialized properly i.e SDK failed to obtain valid PRCustomData.
     */
    public static final int TYPE_SDK_NOT_INITIALIZED = 14;

    /**
     * <code>TYPE_DRMTODAY_EXCEPTION</code> is raised when SDK has failed to retrieve key from DRMTODAY.
     */
    public static final int TYPE_DRMTODAY_EXCEPTION = 15;

    /**
     * <code>TYPE_DOWNLOAD_ERROR</code> is raised when SDK has failed to download segments.
     */
    public static final int TYPE_DOWNLOAD_ERROR = 16;

    /**
     * <code>TYPE_SECONDARY_DISPLAY</code> is raised when SDK has failed attach surface to secondary display.
     */
    public static final int TYPE_SECONDARY_DISPLAY = 17;

    /**
     * <code>TYPE_KEY_EXPIRED</code> is raised when SDK failed to load license because of expiration
     */
    public static final int TYPE_KEY_EXPIRED = 18;

    /**
     * <code>TYPE_DRM_KEY_DOWNLOAD_ERROR</code> is raised when SDK fails to download DRM keys/keysets
     */
    public static final int TYPE_DRM_KEY_DOWNLOAD_ERROR = 19;

    /**
     * TYPE_UNKNOWN has no case in typeString and is reported through the default branch.
     */
    public static final int TYPE_UNKNOWN = 0;

    // Error severities

    /**
     * The SEVERITY_ERROR severity means that is a fatal error which will cause the playback to be stopped.
     * The best solution to would be just to report them or show UI to the user for retry.
     */
    public static final int SEVERITY_ERROR = 2;

    /**
     * The SEVERITY_WARNING severity means that is a NON fatal error which let the player to continue the playback but it might
     * cause issue with the audio or video tracks. It is safe to ignore them but it is recommended to submit a bug because it means
     * that something broke regarding the manifest's parsing or we have been disconnected from the server.
     */
    public static final int SEVERITY_WARNING = 1;

    /**
     * The SEVERITY_INFO Used to indicate that the exception should just be logged.
     */
    public static final int SEVERITY_INFO = 0;


    /**
     * Severity of the error
     */
    private final int severity;

    /**
     * Type of error the occurred
     */
    private final int type;

    /**
     * Severity and type are stored without checks. Values outside the constants print as UNKNOWN
     * in toString and are logged at error level.
     */
    public BranovexPlayerException(int severity, int type, @Nullable String msg, @Nullable Throwable detailedException) {
        super(msg, detailedException);
        this.severity = severity;
        this.type = type;
    }

    public int getSeverity() {
        return severity;
    }

    public int getType() {
        return type;
    }

    /**
     * Walks the cause chain to its deepest element and returns that element's message. Without any
     * cause, it returns this exception's own message.
     */
    public String getCauseMessage() {
        Throwable t = this;
        while (t != null) {
            if (t.getCause() == null) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        return getMessage();
    }

    /**
     * The format is "[SEVERITY] [TYPE] message :: deepest cause message". With no cause, the
     * deepest message is this one's own, so the text repeats, e.g. "[ERROR] [NO_RENDERER] Failed
     * :: Failed". A null message drops the separator.
     */
    public String toString() {
        String message = getMessage();
        String cause = getCauseMessage();

        return "[" + severityString(severity) + "] "
                + "[" + typeString(type) + "] "
                + (message != null ? message : "")
                + (cause != null ? (message != null ? " :: " : "") + cause : "");
    }

    /**
     * The log level follows the severity. Any unrecognised severity is logged as an error. The
     * cause is passed so its stack trace is logged too, not this wrapper's.
     */
    public void log() {
        switch (severity) {
            case SEVERITY_INFO:
                Log.i(TAG, toString(), getCause());
                break;
            case SEVERITY_WARNING:
                Log.w(TAG, toString(), getCause());
                break;
            case SEVERITY_ERROR:
                Log.e(TAG, toString(), getCause());
                break;
            default:
                Log.e(TAG, toString(), getCause());
                break;
        }
    }

    /**
     * Maps a severity to the tag shown in toString. Unrecognised values become "UNKNOWN" rather
     * than failing.
     */
    private static String severityString(int severity) {
        switch (severity) {

            case SEVERITY_WARNING:
                return "WARNING";
            case SEVERITY_ERROR:
                return "ERROR";
            case SEVERITY_INFO:
                return "INFO";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * These labels appear in toString and logs and differ from some constant names, e.g.
     * TYPE_SDK_INIT_ERROR prints as INIT_ERROR. A new TYPE constant needs a case here, or it
     * prints as UNKNOWN.
     */
    private static String typeString(int type) {
        switch (type) {
            case TYPE_AUDIO_TRACK_INITIALIZATION:
                return "AUDIO_TRACK_INIT";
            case TYPE_AUDIO_DECODER_INITIALIZATION:
                return "AUDIO_DECODER_INIT";
            case TYPE_AUDIO_WRITE_ERROR:
                return "AUDIO_WRITE";
            case TYPE_AUDIO_DECRYPTION_ERROR:
                return "AUDIO_DECRYPTION";
            case TYPE_VIDEO_DECODER_INITIALIZATION:
                return "VIDEO_DECODER_INIT";
            case TYPE_VIDEO_DECRYPTION_ERROR:
                return "VIDEO_DECRYPTION";
            case TYPE_MANIFEST_LOADING_FAILED:
                return "MANIFEST_LOADING_FAILED";
            case TYPE_SDK_INIT_ERROR:
                return "INIT_ERROR";
            case TYPE_NO_RENDERER_FOUND:
                return "NO_RENDERER";
            case TYPE_NO_PLAYABLE_CONTENT:
                return "NO_PLAYABLE_CONTENT";
            case TYPE_PLAYBACK_ERROR:
                return "PLAYER_ERROR";
            case TYPE_API_MISMATCH:
                return "API_MISPATCH";
            case TYPE_UNSUPPORTED_DRM:
                return "UNSUPPORTED_DRM";
            case TYPE_SDK_NOT_INITIALIZED:
                return "NOT_INITIALIZED";
            case TYPE_DRMTODAY_EXCEPTION:
                return "DRMTODAY_ERROR";
            case TYPE_DOWNLOAD_ERROR:
                return "DOWNLOAD_ERROR";
            case TYPE_SECONDARY_DISPLAY:
                return "DISPLAY_ERROR";
            case TYPE_KEY_EXPIRED:
                return "KEY_EXPIRED";
            case TYPE_DRM_KEY_DOWNLOAD_ERROR:
                return "TYPE_DRM_KEY_DOWNLOAD_ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Retention is source-only, so this check exists only for lint and the compiler. Values
     * outside this list are not rejected at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_AUDIO_TRACK_INITIALIZATION, TYPE_AUDIO_DECODER_INITIALIZATION, TYPE_AUDIO_WRITE_ERROR, TYPE_VIDEO_DECODER_INITIALIZATION, TYPE_MANIFEST_LOADING_FAILED, TYPE_SDK_INIT_ERROR, TYPE_PLAYBACK_ERROR, TYPE_NO_RENDERER_FOUND, TYPE_NO_PLAYABLE_CONTENT, TYPE_API_MISMATCH, TYPE_UNSUPPORTED_DRM})
    public @interface Type {
    }

    /**
     * Source-only like Type. The severities are ordered 0 to 2 by growing impact, with 2 meaning
     * playback stops.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEVERITY_INFO, SEVERITY_WARNING, SEVERITY_ERROR})
    public @interface Severity {
    }
}
