package com.branovex.android.player.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.utils.LanguageUtils;
import com.google.android.exoplayer.chunk.Format;

/**
 * Describes a subtitle track: one of the content's own, or a side-loaded file when it has a URL.
 */
@SuppressWarnings("unused")
public class SubtitleTrack extends Track {

    @Nullable
    private String id;
    @Nullable
    private String url;
    @Nullable
    private String mimeType;
    @Nullable
    private String language;
    @Nullable
    private String name;

    public SubtitleTrack() {
    }

    /**
     * Copies id, MIME type and language from the format of a stream track.
     */
    public SubtitleTrack(@NonNull Format format) {
        setId(format.id);
        setMimeType(format.mimeType);
        setLanguage(format.language);
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    /**
     * @return the URL of a side-loaded subtitle file, or null for a track of the stream
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Picks a non-empty name, then the display language of the language code, then the id.
     */
    public String getLabel() {
        if (name != null && !name.isEmpty()) {
            return name;
        } else if (language != null) {
            return LanguageUtils.fromString(language).getDisplayLanguage();
        }
        return id;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
