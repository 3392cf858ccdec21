/*
 * Groups the qualities of one video track together with its duration, MIME type and id. The
 * qualities are kept sorted and numbered.
 */
package com.branovex.android.player.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoTrack extends Track {
    private String mimeType;
    private long durationUs;
    private final List<VideoTrackQuality> qualities = new ArrayList<>();
    private String id;

    public VideoTrack() {
        this(-1);
    }

    public VideoTrack(long durationUs) {
        setDurationUs(durationUs);
    }

    /**
     * Every add re-sorts the list, highest bitrate first, and rewrites each quality's index to its
     * new position. For example, adding 3000 to [2000, 1000] gives 3000 index 0, 2000 index 1 and
     * 1000 index 2.
     */
    public void addQuality(@NonNull VideoTrackQuality quality) {
        qualities.add(quality);
        Collections.sort(qualities);

        for (int i = 0; i < qualities.size(); i++) {
            qualities.get(i).setTrackIndex(i);
        }
    }

    public List<VideoTrackQuality> getQualities() {
        return Collections.unmodifiableList(qualities);
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        // Negative durations are stored as -1. The no-argument constructor uses this to start with
        // an unknown duration.
        this.durationUs = durationUs >= 0 ? durationUs : -1;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

}
