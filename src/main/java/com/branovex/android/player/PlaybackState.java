/*
 * Carries the parameters for starting or resuming one stream as final fields fixed in the
 * constructor: URL, position, track indices, play flag, DRM configuration, content format, volume
 * and initial video quality. Every constructor funnels into the ten-argument one. That constructor
 * trims and validates the URL and position and, when the format is -1, infers it from the URL's
 * last path segment via guessFormat. save writes the fields into a Bundle under SdkConsts keys,
 * and create reads them back through typeCheck, which falls back to a default for each absent key
 * and rejects a value of the wrong boxed type.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;

/**
 * <p>
 * Holds stream playback state, which can be stored either in a {@link Bundle},
 * e.g. {@link android.app.Activity#onSaveInstanceState(Bundle)}, or
 * persisted in a database and reloaded and resume later.
 * </p>
 * <p>
 * Also objects of this class can be instantiated to reflect content playback
 * details to be passed to the {@link PlayerController} to initialize the
 * player;
 * </p>
 * <p>
 * This class is immutable.
 * </p>
 * 
 */
public class PlaybackState {
    private static final String TAG = "PlaybackState";
    @NonNull
    public final String url;
    /**
     * Never negative, because the constructor rejects a position below zero.
     */
    public final long positionUs;
    public final int subtitlesTrackIndex;
    public final int audioTrackIndex;
    public final boolean playing;
    /**
     * Null when no DRM configuration was given; save stores it as a Parcelable and create reads it
     * back as null through typeCheck's default.
     */
    @Nullable public final DrmConfiguration drmTodayConfiguration;

    public final int initialVideoQuality;
    public final boolean keepInitialVideoQuality;

    /**
     * Never -1: it is either given explicitly or inferred by guessFormat, and construction fails
     * otherwise.
     */
    public final int format;
    public final float volume;

    /**
     * Creates new instance.
     */
    public PlaybackState(@NonNull String contentUrl, long position, boolean restartAsPlaying) {
        // Defaults to audio track 0, subtitle track -1 and no DRM configuration. The six-argument
        // constructor then adds an inferred format, volume 1.0, initial video quality -1 and
        // keepInitialVideoQuality false.
        this(contentUrl, position, 0, -1, restartAsPlaying, null);
    }

    /**
     * Creates new instance.
     */
    public PlaybackState(@NonNull String contentUrl, long position, boolean restartAsPlaying,
                         @Nullable DrmConfiguration drmTodayConfiguration) {
        // Same defaults as the three-argument form, but with a DRM configuration.
        this(contentUrl, position, 0, -1, restartAsPlaying, drmTodayConfiguration);
    }

    /**
     * Creates new instance.
     */
    public PlaybackState(@NonNull String contentUrl, long position, int audioTrackIndex,
                         int subtitlesTrackIndex, boolean restartAsPlaying, @Nullable DrmConfiguration drmTodayConfiguration) {
        // Passing -1 as contentType makes the full constructor infer the format from the URL.
        this(contentUrl, position, audioTrackIndex, subtitlesTrackIndex, restartAsPlaying, drmTodayConfiguration,
                -1 /*infer from path*/, 1.0f, -1, false);
    }

    /**
     * Validates in order: a null URL throws NullPointerException, a blank URL after trimming
     * throws IllegalArgumentException, and a negative position throws IllegalArgumentException.
     * Track indices, volume and quality are stored unchecked.
     */
    public PlaybackState(@NonNull String contentUrl, long position, int audioTrackIndex,
                         int subtitlesTrackIndex, boolean restartAsPlaying, @Nullable DrmConfiguration drmTodayConfiguration,
                         int contentType, float volume, int initialVideoQuality,
                         boolean keepInitialVideoQuality) {
        if (contentUrl == null) {
            throw new NullPointerException("NULL url is not permitted");
        }

        // Trimming first means a URL of only spaces counts as empty, and both the stored url and
        // the format guess use the trimmed form.
        contentUrl = contentUrl.trim();
        if (contentUrl.isEmpty()) {
            throw new IllegalArgumentException("empty url is not permitted");
        }

        if (position < 0) {
            throw new IllegalArgumentException("Position " + position
                    + " must be >= 0");
        }
        this.url = contentUrl;
        this.positionUs = position;
        this.audioTrackIndex = audioTrackIndex;
        this.subtitlesTrackIndex = subtitlesTrackIndex;
        this.playing = restartAsPlaying;
        this.volume = volume;
        this.initialVideoQuality = initialVideoQuality;
        this.keepInitialVideoQuality = keepInitialVideoQuality;

        if (contentType == -1 /*infer from path*/) {
            contentType = guessFormat(url);
        }
        // Reached with -1 only when inference found no known suffix; any other explicit value is
        // accepted as given.
        if (contentType == -1) {
            throw new IllegalArgumentException("Unable to determine the content format from '"
                                               + contentUrl + "'. Please specify the format explicitly");
        }
        this.format = contentType;
        this.drmTodayConfiguration = drmTodayConfiguration;
    }

    /**
     * Saves this state into the provided {@link Bundle}.
     * 
     * @param bundleToSave
     *            to save state into
     */
    public void save(@NonNull final Bundle bundleToSave) {
        if (bundleToSave == null) {
            throw new NullPointerException("NULL bundle not permitted");
        }

        // Every field is written, and contentType is written as the resolved format, so a state
        // rebuilt by create does not need to infer the format again.
        bundleToSave.putString(SdkConsts.INTENT_URL, url);
        bundleToSave.putLong(SdkConsts.INTENT_POSITION_TO_PLAY, positionUs);
        bundleToSave.putInt(SdkConsts.INTENT_AUDIO_TRACK_IDX, audioTrackIndex);
        bundleToSave.putInt(SdkConsts.INTENT_SUBTITLE_TRACK_IDX, subtitlesTrackIndex);
        bundleToSave.putBoolean(SdkConsts.INTENT_START_PLAYING, playing);
        bundleToSave.putInt(SdkConsts.INTENT_CONTENT_TYPE, format);
        bundleToSave.putFloat(SdkConsts.INTENT_AUDIO_VOLUME, volume);
        bundleToSave.putParcelable(SdkConsts.INTENT_DRM_CONFIGURATION, drmTodayConfiguration);
        bundleToSave.putInt(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY, initialVideoQuality);
        bundleToSave.putBoolean(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY_KEEP, keepInitialVideoQuality);
    }

    @Override
    public String toString() {
        // Lists only the URL, position, track indices and playing flag; the other fields are left
        // out.
        return "PlaybackState{" + "url='" + url + "', position="
                + positionUs + ", subtitlesTrackIndex=" + subtitlesTrackIndex
                + ", audioTrackIndex=" + audioTrackIndex + ", playing=" + playing
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PlaybackState that = (PlaybackState) o;

        // Equality uses only the URL, position and the two track indices, so states that differ
        // only in playing flag, DRM, format, volume or quality compare equal; hashCode mixes the
        // same four fields to stay consistent.
        return audioTrackIndex == that.audioTrackIndex
                && positionUs == that.positionUs
                && subtitlesTrackIndex == that.subtitlesTrackIndex
                && url.equals(that.url);

    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        // Folds the 64-bit position into 32 bits by XOR-ing its upper half onto its lower half
        // before mixing, the same scheme as Long.hashCode.
        result = 31 * result + (int) (positionUs ^ (positionUs >>> 32));
        result = 31 * result + subtitlesTrackIndex;
        result = 31 * result + audioTrackIndex;
        return result;
    }

    /**
     * Returns the format code for the URL's suffix, or -1 if none matches, and throws
     * NullPointerException for a null URL.
     */
    public static int guessFormat(@NonNull String url) {
        if (url == null) {
            throw new NullPointerException("NULL url not permitted!");
        }
        int contentType = -1;
        // Uri.parse keeps the query and fragment out of the path, so 'x/movie.mpd?token=1' yields
        // 'movie.mpd'; when there is no path segment, the whole URL string is matched instead.
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        if (lastPathSegment != null) {
            url = lastPathSegment;
        } else {
            Log.w(TAG, "Unable to extract last path segment from " + url);
        }
        // Lowercasing makes the suffix checks case-insensitive. The mpd, m3u8 and manifest checks
        // need no leading dot, while mp4 requires '.mp4'; e.g. 'Manifest' matches the third branch
        // and yields 2.
        url = url.toLowerCase();
        if (url.endsWith("mpd")) {
            contentType = 0;
        } else if (url.endsWith("m3u8")) {
            contentType = 1;
        } else if (url.endsWith("manifest")) {
            contentType = 2;
        } else if (url.endsWith(".mp4")) {
            contentType = 3;
        } else {
            Log.w(TAG, "Unable to guess format for URL: " + url);
        }
        return contentType;
    }

    /**
     * Constructs {@link PlaybackState} from the given {@link Bundle}.
     * 
     * @param bundle
     *            to read playback state from
     * @return {@link PlaybackState}
     */
    @NonNull
    public static PlaybackState create(@NonNull final Bundle bundle) {
        // Only the URL is mandatory. When a key is absent, typeCheck supplies a default: playing
        // true, position 0, audio track 0, subtitle track -1, volume 1.0, initial quality -1, keep
        // flag false, format -1 and DRM null.
        if (bundle == null) {
            throw new NullPointerException("NULL bundle not permitted!");
        }
        final String url = (String) typeCheck(bundle.get(SdkConsts.INTENT_URL), String.class, null, "Expected a String for the value of INTENT_URL");
        if (url == null) {
            throw new NullPointerException(
                            "No URL specified. Use SdkConsts.INTENT_URL to inject the playback URL");
        }

        // The cast unboxes the returned object, which typeCheck has already guaranteed to be a
        // Boolean or the Boolean default.
        boolean startPlaying = (boolean)typeCheck(bundle.get(SdkConsts.INTENT_START_PLAYING), Boolean.class, true,
                "Expected a Boolean for the value of INTENT_START_PLAYING");
        DrmConfiguration drmTodayConfiguration = (DrmConfiguration)typeCheck(
                bundle.get(SdkConsts.INTENT_DRM_CONFIGURATION), DrmConfiguration.class, null,
                "Expected a DrmConfiguration for the value of INTENT_DRM_CONFIGURATION");

        // A position stored with putInt is an Integer rather than a Long, so typeCheck throws
        // IllegalArgumentException instead of widening it.
        long position = (long)typeCheck(bundle.get(SdkConsts.INTENT_POSITION_TO_PLAY), Long.class, 0L,
                "Expected a Long for the value of INTENT_POSITION_TO_PLAY");
        int audioIndex = (int)typeCheck(bundle.get(SdkConsts.INTENT_AUDIO_TRACK_IDX), Integer.class, 0,
                "Expected a int for the value of INTENT_AUDIO_TRACK_IDX");
        int subtitleIndex = (int)typeCheck(bundle.get(SdkConsts.INTENT_SUBTITLE_TRACK_IDX), Integer.class, -1,
                "Expected a int for the value of INTENT_SUBTITLE_TRACK_IDX");
        float volume = (float)typeCheck(bundle.get(SdkConsts.INTENT_AUDIO_VOLUME), Float.class, 1.0F,
                "Expected a float for the value of INTENT_AUDIO_VOLUME");
        int initialVideoQuality = (int)typeCheck(bundle.get(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY), Integer.class, -1,
                "Expected a int for the value of INTENT_INITIAL_VIDEO_QUALITY");
        boolean keepInitialVideoQuality = (boolean)typeCheck(bundle.get(SdkConsts.INTENT_INITIAL_VIDEO_QUALITY_KEEP), Boolean.class, false,
                "Expected a boolean for the value of INTENT_INITIAL_VIDEO_QUALITY");
        // A missing content type stays -1, which the constructor turns into inference from the
        // URL.
        int contentType = (int)typeCheck(bundle.get(SdkConsts.INTENT_CONTENT_TYPE), Integer.class,
                -1, "Expected a int for the value of INTENT_CONTENT_TYPE");
        SdkConsts.assertValidContentType(contentType);

        // The constructor repeats the URL and position validation, so a blank URL or negative
        // position read from the bundle still throws.
        return new PlaybackState(url, position, audioIndex, subtitleIndex, startPlaying, drmTodayConfiguration, contentType, volume, initialVideoQuality, keepInitialVideoQuality);
    }

    /**
     * Returns the default for a null or absent value, and the value itself when its runtime class
     * is the expected type or a subtype of it. Otherwise it throws IllegalArgumentException with
     * the given message.
     */
    private static Object typeCheck(@Nullable Object value, @NonNull Class<?> expectedType, @Nullable Object theDefaultValue, @NonNull String messageIfNot) {
        if (value == null) {
            return theDefaultValue;
        }

        if (expectedType.isAssignableFrom(value.getClass())) {
            return value;
        } else {
            throw new IllegalArgumentException(messageIfNot);
        }
    }
}
