package com.lorritro.primetime.tv.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.lorritro.primetime.helper.LanguageHelper;
import com.lorritro.primetime.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtitle or the audio tracks of the player's panel, the selected one checked. The subtitle
 * list starts with an "off" item, a track whose id is "off".
 */
public class LanguagePlayerSettingAdapter extends RecyclerView.Adapter<LanguagePlayerSettingAdapter.ViewHolder> {

    public interface OnTrackItemClick {
        void onSubtitleItemClick(SubtitleTrack track);

        void onAudioItemClick(AudioTrack track);
    }

    private final List<Object> tracks = new ArrayList<>();
    private Object selected;
    private OnTrackItemClick onTrackItemClick;

    public void setOnTrackItemClick(OnTrackItemClick onTrackItemClick) {
        this.onTrackItemClick = onTrackItemClick;
    }

    /**
     * No selected track checks the "off" item.
     */
    public void setSubtitleTrackList(List<SubtitleTrack> subtitleTracks, SubtitleTrack selectedTrack) {
        SubtitleTrack off = new SubtitleTrack();
        off.setId("off");
        tracks.clear();
        tracks.add(off);
        tracks.addAll(subtitleTracks);
        selected = selectedTrack == null ? off : selectedTrack;
    }

    public void setAudioTrackList(List<AudioTrack> audioTracks, AudioTrack selectedTrack) {
        tracks.clear();
        tracks.addAll(audioTracks);
        selected = selectedTrack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((CheckedTextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language_player_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Object track = tracks.get(position);
        if (track instanceof SubtitleTrack) {
            SubtitleTrack subtitle = (SubtitleTrack) track;
            holder.text.setText("off".equals(subtitle.getId()) ? holder.text.getContext().getString(R.string.subtitle_off)
                    : label(subtitle.getLanguage(), subtitle.getLabel()));
        } else {
            AudioTrack audio = (AudioTrack) track;
            holder.text.setText(label(audio.getLanguage(), audio.getLabel()));
        }
        holder.text.setChecked(track.equals(selected));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTrackItemClick == null) {
                    return;
                }
                if (track instanceof SubtitleTrack) {
                    onTrackItemClick.onSubtitleItemClick((SubtitleTrack) track);
                } else {
                    onTrackItemClick.onAudioItemClick((AudioTrack) track);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * The app's name of the language, or the track's own label when it has no language.
     */
    private static String label(String language, String trackLabel) {
        return TextUtils.isEmpty(language) ? trackLabel : LanguageHelper.getAppLang(language);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        ViewHolder(CheckedTextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
