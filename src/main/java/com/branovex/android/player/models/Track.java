package com.branovex.android.player.models;

/**
 * This class should be used when we define new track types that need to have an index valid in a set of other tracks
 * of the same type.
 *
 * @see VideoTrack
 * @see AudioTrack
 * @see SubtitleTrack
 */
public class Track {

    /**
     * Indicates that the {@link #getTrackIndex()} is not valid.
     */
    @SuppressWarnings("WeakerAccess") // public API
    public static final int UNKNOWN_INDEX = -1;

    /**
     * Keeps the index of the track on the of the set of tracks
     */
    private int trackIndex = UNKNOWN_INDEX;

    /**
     * Get the index of the track on the list of tracks of the same type.
     *
     * @return the index of the track or {@link Track#UNKNOWN_INDEX}
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Package-private so that only the model classes assign indexes. PlayerModel sets it to the
     * list position at insertion.
     */
    void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }
}
