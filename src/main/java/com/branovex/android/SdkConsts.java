/*
 * Holds the Bundle keys under which a playback state is stored, two DRM system UUIDs, and two
 * static checks over plain int codes: a range check for content types and a readable name for a
 * chunk format-change trigger. The class cannot be instantiated and every member is static.
 */
package com.branovex.android;

import java.util.UUID;

/**
 * Constants shared across the SDK: the bundle keys of a playback state and the DRM system ids.
 */
public final class SdkConsts {

    /**
     * Keys of the bundle read by {@link com.branovex.android.player.PlayerController#open(android.os.Bundle)}
     * and written by its saveState.
     */
    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_POSITION_TO_PLAY = "INTENT_POSITION_TO_PLAY";
    public static final String INTENT_START_PLAYING = "INTENT_START_PLAYING";
    public static final String INTENT_CONTENT_TYPE = "INTENT_CONTENT_TYPE";
    public static final String INTENT_DRM_CONFIGURATION = "INTENT_DRM_CONFIGURATION";
    public static final String INTENT_AUDIO_TRACK_IDX = "INTENT_AUDIO_TRACK_IDX";
    public static final String INTENT_SUBTITLE_TRACK_IDX = "INTENT_SUBTITLE_TRACK_IDX";
    public static final String INTENT_AUDIO_VOLUME = "INTENT_AUDIO_VOLUME";
    public static final String INTENT_INITIAL_VIDEO_QUALITY = "INTENT_INITIAL_VIDEO_QUALITY";
    public static final String INTENT_INITIAL_VIDEO_QUALITY_KEEP = "INTENT_INITIAL_VIDEO_QUALITY_KEEP";
    public static final String INTENT_HD_CONTENT_FILTER = "INTENT_HD_CONTENT_FILTER";
    public static final String INTENT_SECONDARY_DISPLAY = "INTENT_SECONDARY_DISPLAY";
    public static final String INTENT_ENABLE_LOOPING = "INTENT_ENABLE_LOOPING";
    public static final String INTENT_QUERY_PARAMS_BUNDLE = "INTENT_QUERY_PARAMS_BUNDLE";
    public static final String INTENT_HEADER_PARAMS_BUNDLE = "INTENT_HEADER_PARAMS_BUNDLE";
    public static final String INTENT_SUBTITLE_BUNDLE_ARRAYLIST = "INTENT_SUBTITLE_BUNDLE_ARRAYLIST";
    public static final String INTENT_SUBTITLE_URL = "INTENT_SUBTITLE_URL";
    public static final String INTENT_SUBTITLE_MIME_TYPE = "INTENT_SUBTITLE_MIME_TYPE";
    public static final String INTENT_SUBTITLE_LANGUAGE = "INTENT_SUBTITLE_LANGUAGE";
    public static final String INTENT_SUBTITLE_NAME = "INTENT_SUBTITLE_NAME";
    public static final String INTENT_PROGRESSIVE_DOWNLOAD_ID = "INTENT_PROGRESSIVE_DOWNLOAD_ID";

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, and here that would
     * happen during class initialization, making every constant of this class unreachable through
     * an ExceptionInInitializerError.
     */
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    public static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static members.
     */
    private SdkConsts() {
    }

    /**
     * Content types: -1 guessed from the URL, 0 DASH, 1 HLS, 2 Smooth Streaming, 3 MP4.
     */
    public static void assertValidContentType(int contentType) {
        // Exactly -1 through 3 pass. For example, 3 returns quietly, while 4 or -2 throw. The
        // check looks only at the number, so any caller gets the same answer regardless of URL or
        // DRM.
        if (contentType < -1 || contentType > 3) {
            throw new IllegalArgumentException("Unknown content type " + contentType);
        }
    }

    /**
     * Names the trigger of a chunk format change.
     */
    public static String triggerToString(int trigger) {
        // Any value from 10000 up is named with its number before the switch is reached. For
        // example, 10002 gives "custom(10002)".
        if (trigger >= 10000) {
            return "custom(" + trigger + ")";
        }
        switch (trigger) {
            case 0:
                return "unspecified";
            case 1:
                return "initial";
            case 2:
                return "manual";
            case 3:
                return "adaptive";
            case 4:
                return "trick-play";
            // Values 5 to 9999 and every negative value land here. For example, -1 gives
            // "unknown(-1)" and 42 gives "unknown(42)".
            default:
                return "unknown(" + trigger + ")";
        }
    }
}
