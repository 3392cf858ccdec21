package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.Map;

public interface TrackRendererPlugin {

    /**
     * Any exception may escape loadInitData, and null is a valid result, so callers must handle
     * both.
     */
    public interface InitDataProvider {
        @Nullable
        DrmInitData loadInitData() throws Exception;
    }

    enum Type {
        Video,
        Audio,
        Subtitle,
        Other
    }

    TrackRendererBuilder create();

    /**
     * createRenderer may return null, so callers must check the container before using it.
     */
    interface TrackRendererBuilder {
        /**
         * Creates a new renderer that is able to render the given sources.
         *
         * @param type                            The type of stream.
         * @param source                          The sources to render.
         * @param playerController                The player controller
         * @param initDataProvider                The init data provider
         * @param drmConfiguration                The drm configuration
         * @param additionalRendererConfiguration Additional configuration for the renderer
         * @return The container that holds the renderer
         * @throws BranovexPlayerException if an exception occurred during creation
         */
        @Nullable
        TrackRendererContainer createRenderer(@NonNull Type type,
                                              @NonNull SampleSource[] source,
                                              @NonNull PlayerController playerController,
                                              @Nullable InitDataProvider initDataProvider,
                                              @Nullable DrmConfiguration drmConfiguration,
                                              @Nullable Map<String, Object> additionalRendererConfiguration) throws BranovexPlayerException;

        /**
         * Checks if the given type can be rendered by this builder
         *
         * @param type             The type of stream
         * @param drmConfiguration The drm configuration to check
         * @return true if the type is supported with the given drm configuration
         */
        boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration);

    }


    /**
     * Holds a renderer together with its optional view, data source and init data provider. Only
     * the renderer is declared non-null.
     */
    public final class TrackRendererContainer {
        @NonNull
        public final TrackRenderer renderer;
        @Nullable
        public final View view;

        @Nullable
        public final UriDataSource dataSource;

        @Nullable
        public final InitDataProvider initDataProvider;

        /**
         * Convenience form that leaves dataSource null.
         */
        public TrackRendererContainer(@NonNull TrackRenderer renderer, @Nullable View view, @Nullable InitDataProvider initDataProvider) {
            this(renderer, view, null, initDataProvider);
        }

        public TrackRendererContainer(@NonNull TrackRenderer renderer, @Nullable View view, @Nullable UriDataSource dataSource, @Nullable InitDataProvider initDataProvider) {
            this.renderer = renderer;
            this.view = view;
            this.dataSource = dataSource;
            this.initDataProvider = initDataProvider;
        }

    }
}
