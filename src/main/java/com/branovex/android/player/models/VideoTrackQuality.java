/*
 * Describes one encoded variant of a video track: its resolution, frame rate, codecs, MIME type
 * and bitrate, copied from a Format or set directly. It can test whether a Format reported during
 * playback is this variant. It orders itself by bitrate from highest to lowest, which VideoTrack
 * relies on when it sorts and numbers its qualities.
 */
package com.branovex.android.player.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.chunk.Format;

public class VideoTrackQuality implements Comparable<VideoTrackQuality> {
    /**
     * A value of -1 marks the width, height and frame rate as unknown.
     */
    private int width = -1;
    private int height = -1;
    private float frameRate = -1;
    @Nullable
    private String codecs;
    @Nullable
    private String mimeType;
    private final int bitrate;
    /**
     * Stays 0 until VideoTrack assigns the quality's position after sorting.
     */
    private int trackIndex;

    public VideoTrackQuality(int bitrate) {
        this.bitrate = bitrate;
    }

    public VideoTrackQuality(Format format) {
        this(format.bitrate);
        setWidth(format.width);
        setHeight(format.height);
        setCodecs(format.codecs);
        setFrameRate(format.frameRate);
        setMimeType(format.mimeType);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    @Nullable
    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(@Nullable String codecs) {
        this.codecs = codecs;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    /**
     * The MIME type is not compared, and codecs are compared null-safely. The frame rate uses
     * exact float equality, so an unset -1 matches only another -1.
     */
    public boolean matchesFormat(Format format) {
        return format.width == this.width
                && format.height == this.height
                && format.frameRate == this.frameRate
                && (codecs == null ? format.codecs == null : codecs.equals(format.codecs))
                && format.bitrate == this.bitrate;
    }

    @Override
    public int compareTo(@NonNull VideoTrackQuality another) {
        // Subtracting this bitrate from the other's gives descending order. For example, this at
        // 5000 against another at 2000 gives -3000, so this one sorts first.
        return another.bitrate - bitrate;
    }

    public String getLabel() {
        // Unset dimensions appear as -1, giving "-1 x -1".
        return width + " x " + height;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
