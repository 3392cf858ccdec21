package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.models.PlayerModel;

/**
 * A plugin reports whether it can play a content type with the given DRM configuration, and
 * supplies the builder that prepares the model.
 */
public interface PlayerPlugin {
    PlayerModelBuilder create();

    boolean isFormatSupported(int contentType, @Nullable DrmConfiguration drmConfiguration);

    public interface Callback {
        /**
         * Called once the model is prepared.
         *
         * @param model The model to be played.
         * @param rendererContainers The renderers to be enabled during the playback
         */
        void onModelCreated(PlayerModel model, TrackRendererPlugin.TrackRendererContainer[] rendererContainers);
    }

    public interface PlayerModelBuilder {
        /**
         * The result is delivered through callback rather than returned, so a builder may complete
         * later.
         */
        void build(@NonNull String url, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration, Callback callback);
    }
}
