/*
 * Builds a dialog fragment listing the player's audio tracks, reached through the activity, which
 * must implement PlayerViewProvider or the cast throws ClassCastException. The shorter newInstance
 * overloads fill in defaults: a resource title, no disable entry and plain toString labels. Every
 * overload ends in prepareFragment, which turns the current track and the list into item labels
 * and a selected index and stores them with the title in the fragment arguments. One overload
 * first keeps only tracks whose isSupportedCodec returns true. applySelection hands the chosen
 * track back to the player controller.
 */
package com.branovex.android.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.sdk.R;
import com.branovex.utils.Converter;
import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A DialogFragment which allows the user to pick one of the available {@link AudioTrack}s.
 */
public class AudioTrackSelectionDialogFragment extends AbstractSelectionDialog<AudioTrack> {

    public static AudioTrackSelectionDialogFragment newInstance(Activity activity) {
        return newInstance(activity, activity.getString(R.string.audio_track_selection_dialog_title_sdk));
    }

    public static AudioTrackSelectionDialogFragment newInstance(Activity activity, String title) {
        // Audio defaults to no disable entry, unlike the subtitle and video dialogs.
        return newInstance(activity, title, false);
    }

    public static AudioTrackSelectionDialogFragment newInstance(Activity activity, String title, boolean allowDisable) {
        return newInstance(activity, title, allowDisable, new AbstractSelectionDialog.ToStringConverter());
    }

    public static AudioTrackSelectionDialogFragment newInstance(Activity activity, String title, boolean allowDisable, Converter<AudioTrack, String> converter) {
        PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
        AudioTrackSelectionDialogFragment fragment = new AudioTrackSelectionDialogFragment();
        List<AudioTrack> audioTrackList = fragment.getAll(playerView);

        return prepareFragment(activity, title, allowDisable, audioTrackList, converter);
    }

    /**
     * Creates the dialog and allows the filtering of unsupported tracks
     *
     * @param activity              activity
     * @param title                 title
     * @param allowDisable          allow the disable option
     * @param showSupportedTracks   true, if only supported tracks should be shown
     * @param converter             a converter to turn the item into a string
     *
     * @throws MediaCodecUtil.DecoderQueryException
     */
    public static AudioTrackSelectionDialogFragment newInstance(Activity activity, String title, boolean allowDisable, boolean showSupportedTracks, Converter<AudioTrack, String> converter) throws MediaCodecUtil.DecoderQueryException {
        // getAll is an instance method, so this fragment only serves to read the track list;
        // prepareFragment creates the instance that is returned.
        AudioTrackSelectionDialogFragment fragment = new AudioTrackSelectionDialogFragment();
        PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
        List<AudioTrack> audioTrackList = fragment.getAll(playerView);
        List<AudioTrack> audioFilteredTracks;
        // Filtering keeps track order; if no track passes, an empty list goes on to
        // prepareFragment.
        if(showSupportedTracks){
            audioFilteredTracks = new ArrayList<>();

            for (AudioTrack audioTrack : audioTrackList) {
                if(audioTrack.isSupportedCodec()){
                    audioFilteredTracks.add(audioTrack);
                }
            }
        }else {
            audioFilteredTracks = audioTrackList;
        }
        return prepareFragment(activity, title, allowDisable, audioFilteredTracks, converter);
    }

    private static AudioTrackSelectionDialogFragment prepareFragment(Activity activity, String title, boolean allowDisable, List<AudioTrack> audioTrackList, Converter<AudioTrack, String> converter) {
        AudioTrackSelectionDialogFragment fragment = new AudioTrackSelectionDialogFragment();
        final PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
        final Items items = fragment.collectItems(fragment.getCurrent(playerView), audioTrackList, converter, allowDisable);
        // Values go into the arguments Bundle rather than fields, since the framework restores
        // arguments when it recreates the fragment.
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", allowDisable);
        args.putStringArray("items", items.items);
        args.putInt("selected", items.selectedItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AudioTrack getCurrent(@NonNull PlayerView playerView) {
        return playerView.getPlayerController().getAudioTrack();
    }

    @Override
    protected List<AudioTrack> getAll(@NonNull PlayerView playerView) {
        return playerView.getPlayerController().getAudioTracks();
    }

    @Override
    protected void applySelection(@NonNull PlayerView playerView, AudioTrack selectedValue) {
        playerView.getPlayerController().setAudioTrack(selectedValue);
    }
}
