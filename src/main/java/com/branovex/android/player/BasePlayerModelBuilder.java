/*
 * Helps player model builders get track renderers. It asks each renderer builder in turn to make a
 * renderer for a type, some sample sources and an optional DRM setup, and returns the first one
 * that succeeds. The builders come from the SDK's plugin list and are created once per instance.
 * All overloads lead into one method, which can also hand an upstream data source to the builders.
 */
package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePlayerModelBuilder implements PlayerPlugin.PlayerModelBuilder {
    private static final String TAG = BasePlayerModelBuilder.class.getSimpleName();

    // Optional Extras

    public static final String EXTRA_DATA_SOURCE = "data-source";

    /**
     * Filled lazily by getTrackBuilder, in plugin-list order, and that order decides which builder
     * wins when several support a type. It stays null until first use.
     */
    protected List<TrackRendererPlugin.TrackRendererBuilder> trackRendererBuilders;

    @NonNull
    protected TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull final PlayerController playerController, @Nullable final DrmConfiguration drmConfiguration, final TrackRendererPlugin.Type rendererType, final SampleSource sampleSource, @Nullable final TrackRendererPlugin.InitDataProvider initDataProvider) throws BranovexPlayerException {
        return createRenderer(playerController, drmConfiguration, rendererType, new SampleSource[]{sampleSource}, initDataProvider);
    }

    @NonNull
    protected TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull final PlayerController playerController, @Nullable final DrmConfiguration drmConfiguration, final TrackRendererPlugin.Type rendererType, final SampleSource[] sampleSource, @Nullable final TrackRendererPlugin.InitDataProvider initDataProvider) throws BranovexPlayerException {
        // A null data source means no extras map is built at all.
        return createRenderer(playerController, drmConfiguration, rendererType, sampleSource, initDataProvider, null);
    }

    @NonNull
    protected TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull final PlayerController playerController, @Nullable final DrmConfiguration drmConfiguration, final TrackRendererPlugin.Type rendererType, final SampleSource[] sampleSources, @Nullable final TrackRendererPlugin.InitDataProvider initDataProvider, final UriDataSource dataSource) throws BranovexPlayerException {
        // Extras stays null unless a data source is given, in which case it holds only that source
        // under EXTRA_DATA_SOURCE, so builders must accept a null map.
        Map<String, Object> extra = null;
        if (dataSource != null) {
            extra = new HashMap<String, Object>();
            extra.put(EXTRA_DATA_SOURCE, dataSource);
        }
        final List<TrackRendererPlugin.TrackRendererBuilder> builderList = getTrackBuilder();
        // Builders are tried in list order, and one that reports the type unsupported for this DRM
        // setup is skipped without being asked to create anything.
        for (final TrackRendererPlugin.TrackRendererBuilder builder : builderList) {
            if (builder.isTypeSupported(rendererType, drmConfiguration)) {
                try {
                    final TrackRendererPlugin.TrackRendererContainer trackRendererContainer = builder.createRenderer(rendererType, sampleSources, playerController, initDataProvider, drmConfiguration, extra);
                    // A null container counts as a miss, and the loop moves on to the next
                    // builder.
                    if (trackRendererContainer != null) {
                        return trackRendererContainer;
                    }
                } catch (BranovexPlayerException e) {
                    // A failing builder only logs a warning and the loop continues; its exception
                    // does not reach the caller.
                    Log.w(
                            TAG,
                            "Unable to create video track renderer for plugin " + builder + " with drm configuration " + drmConfiguration
                    );
                    /* FALLBACK TO NEXT */
                }
            }
        }
        // Reached when no builder supports the type, or when every supporting builder threw or
        // returned null. The message names the DRM setup only when one was given.
        final String msg;
        if (drmConfiguration == null) {
            msg = "No plugin to playback type " + rendererType + " was found!";
        } else {
            msg = "No plugin to playback type " + rendererType + " with DRM configuration " + drmConfiguration + " was found!";
        }
        // Thrown with no cause, so earlier builder failures appear only in the log.
        throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_NO_RENDERER_FOUND, msg, null);
    }

    /**
     * Returns the first builder that claims support, or null if none does, without trying to
     * create anything. It can therefore differ from the builder createRenderer ends up using when
     * that first one fails.
     */
    protected TrackRendererPlugin.TrackRendererBuilder getBuilder(final TrackRendererPlugin.Type renderer, @Nullable final DrmConfiguration drmConfiguration) {
        for (final TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder : getTrackBuilder()) {
            if (trackRendererBuilder.isTypeSupported(renderer, drmConfiguration)) {
                return trackRendererBuilder;
            }
        }
        return null;
    }

    protected List<TrackRendererPlugin.TrackRendererBuilder> getTrackBuilder() {
        // The list is built only on the first call, so plugins added to the SDK's list later are
        // never picked up by this instance.
        if (trackRendererBuilders == null) {
            trackRendererBuilders = new ArrayList<TrackRendererPlugin.TrackRendererBuilder>();
            final List<TrackRendererPlugin> trackRendererPlugins = PlayerSDK.getTrackRendererPlugins();
            for (final TrackRendererPlugin plugin : trackRendererPlugins) {
                trackRendererBuilders.add(plugin.create());
            }
        }
        return trackRendererBuilders;
    }
}
