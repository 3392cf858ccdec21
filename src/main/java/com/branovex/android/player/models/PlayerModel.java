/*
 * Collects the video, audio and subtitle tracks of the loaded content in three separate lists and
 * records which video quality is currently playing. Each add call stamps the track with its
 * position in its own list, so indices start at zero for each type and a lookup by index returns
 * that same object. Out-of-range lookups log a warning and return null. videoTrackChanged maps a
 * Format reported during playback back to one of the stored qualities.
 */
package com.branovex.android.player.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.exoplayer.chunk.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerModel {

    private static final String TAG = PlayerModel.class.getSimpleName();

    private final List<VideoTrack> videoTracks = new ArrayList<>();
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<SubtitleTrack> subtitleTracks = new ArrayList<>();

    private VideoTrackQuality currentVideoQuality;

    public void addVideoTrack(@NonNull VideoTrack videoTrack) {
        // The index is taken before adding, so it equals the track's position in the list. For
        // example, the first video track gets 0 and the second gets 1.
        videoTrack.setTrackIndex(videoTracks.size());
        videoTracks.add(videoTrack);
    }

    public void addAudioTrack(@NonNull AudioTrack audioTrack) {
        audioTrack.setTrackIndex(audioTracks.size());
        audioTracks.add(audioTrack);
    }

    public void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setTrackIndex(subtitleTracks.size());
        subtitleTracks.add(subtitleTrack);
    }

    public List<VideoTrack> getVideoTracks() {
        // Returns a read-only view of the live list, so tracks added later still show through it.
        return Collections.unmodifiableList(videoTracks);
    }

    public List<AudioTrack> getAudioTracks() {
        return Collections.unmodifiableList(audioTracks);
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return Collections.unmodifiableList(subtitleTracks);
    }

    @NonNull
    public List<SubtitleTrack> getSideloadedSubtitleTracks() {
        // A subtitle track counts as sideloaded when it has a URL. The result is a new list, so
        // later additions are not reflected in it.
        ArrayList<SubtitleTrack> sideloadedTracks = new ArrayList<>();

        for (SubtitleTrack subtitleTrack : subtitleTracks) {
            if (subtitleTrack.getUrl() != null) {
                sideloadedTracks.add(subtitleTrack);
            }
        }

        return Collections.unmodifiableList(sideloadedTracks);
    }

    @Nullable
    public SubtitleTrack getSubtitleTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < subtitleTracks.size()) {
            return subtitleTracks.get(trackIndex);
        }
        Log.w(TAG, "Requested unknown subtitle track with index " + trackIndex);
        return null;
    }

    @Nullable
    public AudioTrack getAudioTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < audioTracks.size()) {
            return audioTracks.get(trackIndex);
        }
        Log.w(TAG, "Requested unknown audio track with index " + trackIndex);
        return null;
    }

    @Nullable
    public VideoTrack getVideoTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < videoTracks.size()) {
            return videoTracks.get(trackIndex);
        }
        Log.w(TAG, "Requested unknown video track with index " + trackIndex);
        return null;
    }

    @Nullable
    public VideoTrackQuality getCurrentVideoQuality() {
        return currentVideoQuality;
    }

    @Nullable
    public VideoTrackQuality videoTrackChanged(Format format) {
        // The first match wins. Tracks are searched in the order they were added, and qualities
        // within a track from highest to lowest bitrate.
        for (VideoTrack track : videoTracks) {
            for (VideoTrackQuality quality : track.getQualities()) {
                if (quality.matchesFormat(format)) {
                    this.currentVideoQuality = quality;
                    return quality;
                }
            }
        }
        // With no match the current quality is cleared, so a stale quality is never reported
        // afterwards.
        currentVideoQuality = null;
        Log.w(TAG, "Video track change triggered, but no track matches the given format!");
        return null;
    }
}
