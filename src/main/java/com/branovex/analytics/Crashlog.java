package com.branovex.analytics;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building a crashlog.
 */
public final class Crashlog {
    /**
     * Every call is forwarded to each reporter in the order they were added. With none registered,
     * all calls do nothing.
     */
    private static final List<CrashReporter> CONNECTIONS = new ArrayList<CrashReporter>();

    private Crashlog() {
    }

    /**
     * Constants
     */
    public static final String KEY_URL = "CL-Playback-URL";
    /**
     * Keys are passed to the reporters unchanged.
     */
    public static final String KEY_STATE = "CL-Playback-State";
    public static final String KEY_POSITION = "CL-Playback-PositionMS";
    public static final String KEY_VERSION = "CL-SDK-Version";
    public static final String KEY_DRM = "CL-DRM-Type";
    public static final String KEY_DRM_URL = "CL-DRM-URL";
    public static final String KEY_ASSET_ID = "CL-DRM-AssetID";
    public static final String KEY_VARIANT_ID = "CL-DRM-VariantID";
    public static final String KEY_OFFLINE_ID = "CL-DRM-Offline-Id";
    public static final String KEY_REQUEST_ID = "CL-DRM-RequestID";
    public static final String KEY_DEVICE_SECURITY_LEVEL = "CL-DRM-Device-Level";
    public static final String KEY_VIDEO_BITRATE = "CL-Playback-Video-Bitrate";
    public static final String KEY_VIDEO_SIZE = "CL-Playback-Video";
    public static final String KEY_AUDIO_BITRATE = "CL-Playback-Audio-Bitrate";
    public static final String KEY_AUDIO_DRM = "CL-DRM-Audio-Type";

    /**
     * Reports a exception
     *
     * @param exception The exception that should be reported
     */
    public static void report(final Throwable exception) {
        // Reporters are called in turn on the caller's thread. An exception thrown by one stops
        // the later ones from being called.
        for (CrashReporter connection : CONNECTIONS) {
            connection.report(exception);
        }
    }

    /**
     * Reports a message
     *
     * @param tag tag of the log message
     * @param msg the message to log
     */
    public static void log(final String tag, final String msg) {
        for (CrashReporter connection : CONNECTIONS) {
            connection.log(tag, msg);
        }
    }

    /**
     * Sets a (String) attribute for the crashlog
     *
     * @param name  name of the attribute
     * @param value value of the attribute
     */
    public static void set(final String name, final String value) {
        for (CrashReporter connection : CONNECTIONS) {
            connection.set(name, value);
        }
    }

    /**
     * Sets an Int attribute for the crashlog
     *
     * @param name  name of the attribute
     * @param value value of the attribute
     */
    public static void set(final String name, final int value) {
        // The overload is picked by the argument's static type. For example, set(KEY_POSITION,
        // 1500L) has no long overload and widens to the double version.
        for (CrashReporter connection : CONNECTIONS) {
            connection.set(name, value);
        }
    }

    /**
     * Sets a Double attribute for the crashlog
     *
     * @param name  name of the attribute
     * @param value value of the attribute
     */
    public static void set(final String name, final double value) {
        for (CrashReporter connection : CONNECTIONS) {
            connection.set(name, value);
        }
    }

    /**
     * Sets a boolean attribute for the crashlog
     *
     * @param name  name of the attribute
     * @param value value of the attribute
     */
    public static void set(final String name, final boolean value) {
        for (CrashReporter connection : CONNECTIONS) {
            connection.set(name, value);
        }
    }

    /**
     * Adds a connection to this instance of the CrashReporter System.
     *
     * @param connection The connection that should be added
     */
    public static void addReporter(@NonNull final CrashReporter connection) {
        // Checked here because @NonNull is not enforced at runtime.
        if (connection == null) {
            throw new NullPointerException("NULL connection can not be added");
        }
        CONNECTIONS.add(connection);
    }
}
