/*
 * Builds a dialog fragment for choosing the player's subtitle track, reached through the activity
 * cast to PlayerViewProvider. The shorter newInstance overloads fill in a resource title, an
 * enabled disable entry and plain toString labels. The full overload reads the current track and
 * all tracks, lets collectItems turn them into labels and a selected index, and stores these with
 * the title in the fragment arguments. applySelection passes the picked track back to the player
 * controller.
 */
package com.branovex.android.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.sdk.R;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * A DialogFragment which allows the user to pick one of the available {@link SubtitleTrack}s in the stream.
 */
public class SubtitleSelectionDialogFragment extends AbstractSelectionDialog<SubtitleTrack> {

    public static SubtitleSelectionDialogFragment newInstance(Activity activity) {
        return newInstance(activity, activity.getString(R.string.subtitle_track_selection_dialog_title_sdk));
    }

    public static SubtitleSelectionDialogFragment newInstance(Activity activity, String title) {
        // Subtitles default to offering a disable entry.
        return newInstance(activity, title, true);
    }

    public static SubtitleSelectionDialogFragment newInstance(Activity activity, String title, boolean allowDisable) {
        return newInstance(activity, title, allowDisable, new AbstractSelectionDialog.ToStringConverter());
    }

    public static SubtitleSelectionDialogFragment newInstance(Activity activity,
                                                              String title,
                                                              boolean allowDisable,
                                                              Converter<SubtitleTrack, String> converter) {
        SubtitleSelectionDialogFragment fragment = new SubtitleSelectionDialogFragment();

        // The cast throws ClassCastException if the activity does not implement
        // PlayerViewProvider.
        final PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
        final Items items = fragment.collectItems(fragment.getCurrent(playerView), fragment.getAll(playerView), converter, allowDisable);
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", allowDisable);
        args.putStringArray("items", items.items);
        args.putInt("selected", items.selectedItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected SubtitleTrack getCurrent(@NonNull PlayerView playerView) {
        return playerView.getPlayerController().getSubtitleTrack();
    }

    @Override
    protected List<SubtitleTrack> getAll(@NonNull PlayerView playerView) {
        return playerView.getPlayerController().getSubtitleTracks();
    }

    @Override
    protected void applySelection(@NonNull PlayerView playerView, SubtitleTrack selectedValue) {
        playerView.getPlayerController().setSubtitleTrack(selectedValue);
    }
}
