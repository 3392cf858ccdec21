/*
 * Builds a dialog fragment for choosing a video quality from the player controller, reached
 * through the activity cast to PlayerViewProvider. The shorter overloads default to a resource
 * title, an enabled disable entry and a converter built with "Auto". The full overload turns the
 * current quality and the list into labels and a selected index and stores them with the title in
 * the fragment arguments. getCurrent reports null while the controller's quality mode is -1, so
 * automatic selection shows as having no concrete quality chosen.
 */
package com.branovex.android.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.R;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * A DialogFragment which allows the user to pick one of the available {@link VideoTrackQuality}s.
 */
public class VideoQualitySelectionDialogFragment extends AbstractSelectionDialog<VideoTrackQuality> {


    public static VideoQualitySelectionDialogFragment newInstance(Activity activity) {
        return newInstance(activity, activity.getString(R.string.video_quality_selection_dialog_title_sdk));
    }

    public static VideoQualitySelectionDialogFragment newInstance(Activity activity, String title) {
        return newInstance(activity, title, true);
    }

    public static VideoQualitySelectionDialogFragment newInstance(Activity activity, String title, boolean allowDisable) {
        // The converter is built with "Auto", which fits getCurrent reporting automatic mode as a
        // null current value.
        return newInstance(activity, title, allowDisable, new AbstractSelectionDialog.ToStringConverter("Auto"));
    }

    public static VideoQualitySelectionDialogFragment newInstance(Activity activity,
                                                                  String title,
                                                                  boolean allowDisable,
                                                                  Converter<VideoTrackQuality, String> converter) {
        VideoQualitySelectionDialogFragment fragment = new VideoQualitySelectionDialogFragment();
        PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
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
    protected VideoTrackQuality getCurrent(@NonNull PlayerView playerView) {
        VideoTrackQuality result;
        PlayerController playerController = playerView.getPlayerController();
        result = playerController.getVideoQuality();

        // Mode -1 overrides whatever the controller reports, so the dialog's current value is null
        // even when getVideoQuality returns a quality.
        if (playerController.getVideoQualityMode() == -1) {
            result = null; // Auto selection shall be active
        }

        return result;
    }

    @Override
    protected List<VideoTrackQuality> getAll(@NonNull PlayerView playerView) {
        return playerView.getPlayerController().getVideoQualities();
    }

    @Override
    protected void applySelection(@NonNull PlayerView playerView, VideoTrackQuality selectedValue) {
        // The picked quality goes straight to the controller; this class does not set the quality
        // mode itself.
        playerView.getPlayerController().setVideoQuality(selectedValue);
    }

}
