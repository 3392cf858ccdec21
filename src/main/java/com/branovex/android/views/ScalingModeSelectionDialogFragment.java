/*
 * Builds a single-choice dialog over the three scaling modes of the activity's PlayerView.
 * newInstance reads the current mode, labels every mode and stores the title, labels and selected
 * index as arguments. The base class builds the list from them; on a click it maps the index back
 * through getAll and calls applySelection, which sets the chosen mode on the player.
 */
package com.branovex.android.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerView;
import com.branovex.sdk.R;
import com.branovex.utils.Converter;

import java.util.Arrays;
import java.util.List;

/**
 * A DialogFragment which allows the user to pick how the {@link PlayerView} scales its content:
 * fit, crop or stretch.
 */
public class ScalingModeSelectionDialogFragment extends AbstractSelectionDialog<Integer> {

    /**
     * Paired by index with LABELS: the converter finds a mode's label through MODES.indexOf, so
     * both lists must keep the same order and length.
     */
    private static final List<Integer> MODES = Arrays.asList(
            PlayerView.SCALING_MODE_FIT, PlayerView.SCALING_MODE_CROP, PlayerView.SCALING_MODE_STRETCH);
    private static final String[] LABELS = {"Fit", "Crop", "Stretch"};

    public static ScalingModeSelectionDialogFragment newInstance(Activity activity) {
        ScalingModeSelectionDialogFragment fragment = new ScalingModeSelectionDialogFragment();
        PlayerView playerView = ((PlayerViewProvider) activity).getPlayerView();
        final Items items = fragment.collectItems(fragment.getCurrent(playerView), fragment.getAll(playerView),
                new Converter<Integer, String>() {
                    @Override
                    public String convert(Integer mode) {
                        return LABELS[MODES.indexOf(mode)];
                    }
                }, false);
        final Bundle args = new Bundle();
        args.putString("title", activity.getString(R.string.scaling_mode_selection_dialog_title_sdk));
        // With no "off" entry the clicked index is the position in MODES itself, so the base class
        // applies MODES.get(which).
        args.putBoolean("allowDisable", false);
        args.putStringArray("items", items.items);
        args.putInt("selected", items.selectedItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Integer getCurrent(@NonNull PlayerView playerView) {
        return playerView.getScalingMode();
    }

    @Override
    protected List<Integer> getAll(@NonNull PlayerView playerView) {
        return MODES;
    }

    @Override
    protected void applySelection(@NonNull PlayerView playerView, Integer selectedValue) {
        playerView.setScalingMode(selectedValue);
    }
}
