package com.branovex.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerView;
import com.branovex.sdk.R;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * Base of the dialogs that let the user pick one of the player's values (a track, a quality, a
 * scaling mode). Subclasses put "title", "allowDisable", "items" and "selected" into the arguments;
 * with "allowDisable" the first item stands for no value (null). The activity must implement
 * {@link PlayerViewProvider}.
 */
public abstract class AbstractSelectionDialog<T> extends DialogFragment {

    /**
     * The labels of the values, and the index of the current one (-1 if none is).
     */
    protected static class Items {
        public String[] items;
        public int selectedItem = -1;
    }

    /**
     * Labels a value with its toString(); the entry for no value gets the given label, or the
     * dialog's "off" text.
     */
    public static class ToStringConverter<T> implements Converter<T, String> {
        private final String disableLabel;

        public ToStringConverter() {
            this(null);
        }

        public ToStringConverter(String disableLabel) {
            this.disableLabel = disableLabel;
        }

        @Override
        public String convert(T value) {
            return value == null ? disableLabel : value.toString();
        }
    }

    protected abstract T getCurrent(@NonNull PlayerView playerView);

    protected abstract List<T> getAll(@NonNull PlayerView playerView);

    protected abstract void applySelection(@NonNull PlayerView playerView, T selectedValue);

    protected Items collectItems(T current, List<T> all, Converter<T, String> converter, boolean allowDisable) {
        Items result = new Items();
        int offset = allowDisable ? 1 : 0;
        result.items = new String[all.size() + offset];
        if (allowDisable) {
            result.items[0] = converter.convert(null);
            if (current == null) {
                result.selectedItem = 0;
            }
        }
        for (int i = 0; i < all.size(); i++) {
            result.items[i + offset] = converter.convert(all.get(i));
            if (current != null && current.equals(all.get(i))) {
                result.selectedItem = i + offset;
            }
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final boolean allowDisable = args.getBoolean("allowDisable");
        String[] items = args.getStringArray("items");
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = getString(R.string.subtitles_disable);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(items, args.getInt("selected", -1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerView playerView = ((PlayerViewProvider) getActivity()).getPlayerView();
                        int index = allowDisable ? which - 1 : which;
                        applySelection(playerView, index < 0 ? null : getAll(playerView).get(index));
                        dismiss();
                    }
                })
                .create();
    }
}
