package com.branovex.android.subtitles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * A view that shows a sample text in the current subtitles style.
 */
public interface SubtitlesPreview extends SubtitlesStyleObserver {

    @NonNull
    View getView(@NonNull Context context);

    void setText(@NonNull String text);
}
