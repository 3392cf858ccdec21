/*
 * Turns a DASH manifest URI into a player model and a set of track renderers. The builder fetches
 * the manifest once on the main looper. For a dynamic manifest that has a UTC timing element, it
 * first resolves a server clock offset through TimestampCallback; otherwise it builds at once with
 * offset zero. buildRenderers fills the PlayerModel with video, audio and subtitle tracks chosen
 * by per-type track selectors. It then wires one DashChunkSource and one ChunkSampleSource per
 * type, all sharing one load control and one bandwidth meter. Results go to the caller's Callback,
 * and build failures go to the controller's error listeners instead.
 */
package com.branovex.android.player;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.ScreenUtils;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DashTrackSelector;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.UtcTimingElement;
import com.google.android.exoplayer.dash.mpd.UtcTimingElementResolver;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Player plugin that hands out DASH model builders and answers format support queries.
 */
final class DashPlayerPlugin implements PlayerPlugin {

    private static final String TAG = DashPlayerPlugin.class.getSimpleName();

    /**
     * Allocation unit for the shared DefaultAllocator and the unit for each buffer budget below:
     * 64 * 1024 = 65,536 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Video buffer budget in segments: 200 * 65,536 = 13,107,200 bytes, passed to the video
     * ChunkSampleSource.
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 200;
    /**
     * Audio buffer budget: 54 * 65,536 = 3,538,944 bytes.
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    /**
     * Text buffer budget for the manifest text stream: 2 * 65,536 = 131,072 bytes.
     */
    private static final int TEXT_BUFFER_SEGMENTS = 2;

    /**
     * Passed to every DashChunkSource as the live edge latency, so playback of a dynamic manifest
     * targets 30,000 ms (30 s) behind the live edge.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 30000;

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // Only format code 0 is accepted; the DRM configuration plays no part in the answer.
        return format == 0;
    }

    @Override
    public PlayerModelBuilder create() {
        // Each call returns a fresh builder; build takes everything it needs as arguments, so no
        // state carries over between builds.
        return new DashPlayerModelBuilder();
    }

    /**
     * Builder whose build runs asynchronously: nothing is returned, and the outcome arrives
     * through the callback or the error listeners.
     */
    class DashPlayerModelBuilder extends BasePlayerModelBuilder {

        @Override
        public void build(@NonNull final String contentUri, @NonNull final PlayerController playerController,
                          @Nullable final DrmConfiguration drmConfiguration, final Callback callback) {

            // The parser is configured from the SDK-wide PRESCAN_DASH_MANIFESTS flag, read at
            // build time.
            final MPDParser parser = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS);
            // The manifest source is created with a null bandwidth meter, unlike the segment
            // sources below, so manifest downloads do not feed the bandwidth estimate. The same
            // source is reused for UTC timing resolution.
            final UriDataSource manifestDataSource = playerController.getDataSourceFactory()
                                                                     .create(playerController.getContext(), null);
            final ManifestFetcher<MediaPresentationDescription> manifestFetcher =
                    new ManifestFetcher<MediaPresentationDescription>(contentUri, manifestDataSource, parser);

            // singleLoad fetches the manifest once and delivers the result on the main handler's
            // looper, so both callbacks and the renderer building that follows run on the main
            // thread.
            manifestFetcher.singleLoad(playerController.getMainHandler().getLooper(),
                                       new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
                    @Override
                    public void onSingleManifest(MediaPresentationDescription manifest) {
                        // A fresh model is made per load. It is handed to TimestampCallback so its
                        // track lists are filled only once the clock offset is known.
                        final PlayerModel playerModel = new PlayerModel();
                        // Only dynamic manifests that declare a UTC timing element need a server
                        // clock offset. Static manifests, and dynamic ones without timing, build
                        // immediately with offset 0.
                        if (manifest.dynamic && manifest.utcTiming != null) {
                            UtcTimingElementResolver.resolveTimingElement(manifestDataSource, manifest.utcTiming,
                                                                          manifestFetcher.getManifestLoadCompleteTimestamp(),
                                                                          new TimestampCallback(manifest,
                                                                                                manifestFetcher,
                                                                                                playerController,
                                                                                                drmConfiguration,
                                                                                                playerModel,
                                                                                                callback));
                        } else {
                            // If building throws, the callback is never invoked; the error is
                            // reported only to the player listeners.
                            try {
                                final TrackRendererPlugin.TrackRendererContainer[] renderer =
                                        buildRenderers(manifest, manifestFetcher, playerController,
                                                       drmConfiguration, playerModel, 0);
                                callback.onModelCreated(playerModel, renderer);
                            } catch (BranovexPlayerException e) {
                                playerController.getPlayerListeners().fireError(e);
                            }
                        }
                    }

                    @Override
                    public void onSingleManifestError(IOException e) {
                        // Manifest download or parse failures are wrapped as a manifest-loading
                        // error of error severity, with the IOException kept as the cause.
                        playerController.getPlayerListeners()
                                        .fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED,
                                                                               BranovexPlayerException.MSG_MANIFEST_LOADING_FAILED, e));
                    }
                });
        }

        /**
         * Builds renderers for the first period and returns them in the order video, audio,
         * subtitle, with the fourth slot left null. As a side effect, playerModel gains video,
         * audio and subtitle tracks chosen by the same selectors the chunk sources use.
         * elapsedRealtimeOffset is the server clock offset given to each DashChunkSource, and is 0
         * when unresolved.
         */
        protected TrackRendererPlugin.TrackRendererContainer[] buildRenderers(final MediaPresentationDescription manifest,
                                                          final ManifestFetcher<MediaPresentationDescription> manifestFetcher,
                                                          @NonNull final PlayerController playerController,
                                                          @Nullable final DrmConfiguration drmConfiguration,
                                                          @NonNull final PlayerModel playerModel,
                                                          long elapsedRealtimeOffset) throws BranovexPlayerException {
            // Only period 0 is inspected, so later periods of a multi-period manifest get no
            // tracks in the model.
            final int periodIndex = 0;
            manifest.getPeriod(periodIndex);
            final Handler mainHandler = playerController.getMainHandler();
            // One load control and one bandwidth meter are shared by all three streams. Their
            // buffers draw on the same allocator, and their downloads feed one bandwidth estimate.
            final LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // Filter out HD representations if necessary
            Context context = playerController.getContext();
            // filterHdContent is true when HD playback is disabled. The video selector takes the
            // inverse, allowHdContent.
            boolean filterHdContent = !playerController.isHdPlaybackEnabled();
            Log.i(TAG, "Removing HD representations: " + filterHdContent);
            // The screen size is only logged here; the actual display-based filtering happens
            // inside the video selector through VideoFormatSelectorUtil.
            final Point size = ScreenUtils.getScreenSize(context);
            Log.i(TAG, "Representation size limit due to screen size: " + size.x + "x" + size.y);

            final DashTrackSelector videoTrackSelector = new DashVideoTrackSelector(context, !filterHdContent);
            final DashTrackSelector audioTrackSelector = new DashAudioTrackSelector();
            // Text uses the library's default text selector; only video and audio use the
            // selectors defined below.
            final DashTrackSelector textTrackSelector = DefaultDashTrackSelector.newTextInstance();

            // Setup the track model information (must match the data we have from the manifest)
            createVideoTrack(manifest, playerModel, periodIndex, videoTrackSelector);
            createAudioTracks(manifest, playerModel, periodIndex, audioTrackSelector);
            createSubtitleTracks(manifest, playerModel, periodIndex, textTrackSelector);
            // DRM init data is gathered separately for video and audio from the manifest's
            // ContentProtection elements, and either may be null for clear content.
            final DrmInitData videoCDMInitData = getInitData(manifest, periodIndex, AdaptationSet.TYPE_VIDEO);
            final DrmInitData audioCDMInitData = getInitData(manifest, periodIndex, AdaptationSet.TYPE_AUDIO);
            // Add subtitle tracks that were given to the player by the user
            final List<SubtitleTrack> playerSubtitleTracks = playerController.getSubtitleTracks();
            // User-supplied subtitle tracks go after the manifest's text tracks. Their order here
            // matches the sample sources built further down, where user track i sits at slot i +
            // 1.
            for (int i = 0; i < playerSubtitleTracks.size(); i++) {
                playerModel.addSubtitleTrack(playerSubtitleTracks.get(i));
            }

            // Setup the streams from the manifest
            final FormatEvaluator evaluator = playerController.getFormatEvaluator(bandwidthMeter);
            // Each stream gets its own data source, but all are created with the shared bandwidth
            // meter, so every segment download updates the estimate.
            final DataSource videoDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // Only the video chunk source gets the format evaluator; audio and text pass null. The
            // trailing 0 matches the video ChunkSampleSource's event source id, with 1 used for
            // audio and 2 for text.
            final ChunkSource videoChunkSource = new DashChunkSource(manifestFetcher, videoTrackSelector, videoDataSource, evaluator,
                                                                     LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, true, mainHandler,
                                                                     playerController.getChunkEventListener(), 0);
            final ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                                                                              VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
                                                                              new ChunkSampleSourceListener(playerController),
                                                                              0);
            // The init data provider pairs the video chunk source with the manifest-derived DRM
            // data for the renderer plugin.
            final TrackRendererPlugin.TrackRendererContainer videoRendererContainer = createRenderer(playerController,
                                                                                 drmConfiguration,
                                                                                 TrackRendererPlugin.Type.Video,
                                                                                 videoSampleSource,
                                                                                 new ChunkSourceInitDataProvider(videoChunkSource,
                                                                                                                 videoCDMInitData));

            final DataSource audioDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // Audio is wired like video but with no format evaluator and with event source id 1.
            final ChunkSource audioChunkSource = new DashChunkSource(manifestFetcher, audioTrackSelector, audioDataSource, null,
                                                                     LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, true, mainHandler,
                                                                     playerController.getChunkEventListener(), 1);
            final ChunkSampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                                                                              AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
                                                                              new ChunkSampleSourceListener(playerController),
                                                                              1);
            final TrackRendererPlugin.TrackRendererContainer audioRendererContainer = createRenderer(playerController,
                                                                                 drmConfiguration,
                                                                                 TrackRendererPlugin.Type.Audio,
                                                                                 audioSampleSource,
                                                                                 new ChunkSourceInitDataProvider(audioChunkSource,
                                                                                                                 audioCDMInitData));

            // Text
            final UriDataSource textDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            final ChunkSource textChunkSource = new DashChunkSource(manifestFetcher, textTrackSelector, textDataSource, null,
                                                                    LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, true, mainHandler,
                                                                    playerController.getChunkEventListener(), 2);
            final ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl,
                                                                             TEXT_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
                                                                             new ChunkSampleSourceListener(playerController),
                                                                             2);
            // Slot 0 holds the manifest text source and slot i + 1 holds user track i. A user
            // track without a URL leaves its slot null.
            final SampleSource[] subtitleSampleSources = new SampleSource[1 + playerSubtitleTracks.size()];
            subtitleSampleSources[0] = textSampleSource;
            for (int i = 0; i < playerSubtitleTracks.size(); i++) {
                final SubtitleTrack track = playerSubtitleTracks.get(i);
                if (track.getUrl() != null) {
                    // The format carries the user track's id, MIME type and language, and bitrate
                    // is left as NO_VALUE.
                    MediaFormat format = MediaFormat.createTextFormat(track.getId(), track.getMimeType(), MediaFormat.NO_VALUE,
                                                                      -2L, track.getLanguage());
                    final Uri subtitleTrackUri = Uri.parse(track.getUrl());
                    // Side-loaded subtitle files are read as a single sample through the same text
                    // data source used for manifest text segments.
                    final SingleSampleSource subtitleSource = new SingleSampleSource(subtitleTrackUri, textDataSource, format);
                    subtitleSampleSources[i + 1] = subtitleSource;
                }
            }

            // Subtitles get no DRM init data provider, and the text data source is passed on to
            // the renderer plugin.
            final TrackRendererPlugin.TrackRendererContainer textRendererContainer = createRenderer(playerController,
                                                                                 drmConfiguration,
                                                                                 TrackRendererPlugin.Type.Subtitle,
                                                                                 subtitleSampleSources,
                                                                                 null,
                                                                                 textDataSource);

            return new TrackRendererPlugin.TrackRendererContainer[] { videoRendererContainer, audioRendererContainer, textRendererContainer, null };
        }

        /**
         * Adds exactly one video track, even when the manifest has no video adaptation set. That
         * track gets one quality for each selected representation across all video adaptation
         * sets.
         */
        private void createVideoTrack(final MediaPresentationDescription manifest, final PlayerModel playerModel,
                                      final int periodIndex, final DashTrackSelector videoTrackSelector) {
            // -1 means the period duration is unknown, and it is kept as -1 in the track.
            final long durationUs = getPeriodDurationUs(manifest, periodIndex);
            VideoTrack videoTrack = new VideoTrack(durationUs);
            playerModel.addVideoTrack(videoTrack);
            final List<Element> filteredAdaptationSets = filterFor(manifest, periodIndex, AdaptationSet.TYPE_VIDEO, videoTrackSelector);
            for (final Element element : filteredAdaptationSets) {
                final Representation trackElement = element.element;
                final Format format = trackElement.getFormat();
                videoTrack.addQuality(new VideoTrackQuality(format));
            }
        }

        /**
         * Unlike video, every selected audio representation becomes its own AudioTrack, so three
         * bitrates of one language yield three audio tracks.
         */
        private void createAudioTracks(final MediaPresentationDescription manifest, final PlayerModel playerModel,
                                       final int periodIndex,
                                       final DashTrackSelector audioTrackSelector) {
            final long durationUs = getPeriodDurationUs(manifest, periodIndex);
            final List<Element> filteredAdaptationSets = filterFor(manifest, periodIndex, AdaptationSet.TYPE_AUDIO, audioTrackSelector);
            for (Element element : filteredAdaptationSets) {
                final Representation trackElement = element.element;
                final Format format = trackElement.getFormat();
                AudioTrack audioTrack = new AudioTrack(durationUs, format);
                playerModel.addAudioTrack(audioTrack);
            }
        }

        /**
         * Creates one SubtitleTrack per selected text representation, with no duration attached.
         */
        private void createSubtitleTracks(MediaPresentationDescription manifest, PlayerModel playerModel, int periodIndex,
                                          DashTrackSelector textTrackSelector) {
            final List<Element> filteredAdaptationSets = filterFor(manifest, periodIndex, AdaptationSet.TYPE_TEXT, textTrackSelector);
            for (Element element : filteredAdaptationSets) {
                final Representation trackElement = element.element;
                final Format format = trackElement.getFormat();
                SubtitleTrack subtitleTrack = new SubtitleTrack(format);
                playerModel.addSubtitleTrack(subtitleTrack);
            }
        }

        private long getPeriodDurationUs(final MediaPresentationDescription manifest, final int periodIndex) {
            // Converts the manifest period duration from milliseconds to microseconds and passes
            // -1 (unknown) through unchanged; for example, 5,000 ms becomes 5,000,000 us.
            return manifest.getPeriodDuration(periodIndex) != -1L ? manifest.getPeriodDuration(periodIndex) * 1000L : -1L;
        }


        /**
         * Collects DRM init data, keyed by scheme UUID, from every adaptation set of the given
         * type that declares content protection. Entries missing a UUID or data are skipped. When
         * several sets carry the same UUID, the later set's data replaces the earlier.
         */
        private DrmInitData getInitData(final MediaPresentationDescription manifest, final int periodIndex,
                                        final int type) {
            DrmInitData.Mapped initData = null;
            final Period period = manifest.getPeriod(periodIndex);
            for (int i = 0; i < period.adaptationSets.size(); i++) {
                final AdaptationSet adaptationSet = period.adaptationSets.get(i);
                if (adaptationSet.type == type && adaptationSet.hasContentProtection()) {
                    for (ContentProtection contentProtection : adaptationSet.contentProtections) {
                        if (contentProtection.uuid != null && contentProtection.data != null) {
                            if (initData == null) {
                                // Created lazily, so a manifest with no qualifying entries yields
                                // null rather than an empty mapping.
                                initData = new DrmInitData.Mapped();
                            }
                            initData.put(contentProtection.uuid, contentProtection.data);
                        }
                    }
                }
            }
            return initData;
        }

        /**
         * Returns the selected representations of every adaptation set of the given type, in
         * manifest order, each tagged with its set and representation index. The selector runs
         * once per matching set, and if it fails for a set, that whole set is kept unfiltered.
         */
        private List<Element> filterFor(final MediaPresentationDescription manifest, final int periodIndex,
                                        final int type,
                                        final DashTrackSelector trackSelector) {
            final Period period = manifest.getPeriod(periodIndex);
            final List<Element> result = new ArrayList<Element>();
            for (int i = 0; i < period.adaptationSets.size(); i++) {
                AdaptationSet adaptationSet = period.adaptationSets.get(i);
                if (adaptationSet.type == type) {
                    // A fresh output per adaptation set keeps only the indices the selector
                    // reports for set i.
                    final TrackSelectorOutput output = selectTracks(manifest, periodIndex, i, trackSelector);
                    for (int j = 0; j < adaptationSet.representations.size(); j++) {
                        final Representation representation = adaptationSet.representations.get(j);
                        // A null output means selection threw, so every representation is
                        // accepted. Example: for a set with representations 0..3 where the
                        // selector reports {1, 3}, 1 and 3 are added, while 0 and 2 are dropped
                        // and, for video, logged.
                        if (output == null || output.contains(j)) {
                            result.add(new Element(j, i, representation));
                        } else {
                            if (type == AdaptationSet.TYPE_VIDEO && representation != null && representation.format != null) {
                                final Format format = representation.getFormat();
                                // Bitrate is in bits per second, so dividing by 1000 logs kbps;
                                // 2,500,000 logs as 2500kbps.
                                Log.i(TAG, "Removed video representation: " + format.width + "x" + format.height + "@" + format.bitrate / 1000 +
                                      "kbps");
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Runs the selector over the whole period but captures only the reports for one adaptation
         * set. An IOException from the selector is logged and turned into null, which filterFor
         * treats as keep-all.
         */
        private TrackSelectorOutput selectTracks(final MediaPresentationDescription manifest, final int periodIndex, final int adaptationSetIndex,
                                                 final DashTrackSelector trackSelector) {
            TrackSelectorOutput output;
            try {
                output = new TrackSelectorOutput(periodIndex, adaptationSetIndex);
                trackSelector.selectTracks(manifest, periodIndex, output);
            } catch (IOException e) {
                Log.w(TAG, "Error while filtering elements: " + e.getMessage(), e);
                output = null;
            }
            return output;
        }

        /**
         * Selects, for every video adaptation set in the period, the representations suited to the
         * default display, optionally excluding HD ones.
         */
        class DashVideoTrackSelector implements DashTrackSelector {

            private final Context context;
            private final boolean allowHdContent;

            DashVideoTrackSelector(Context context, boolean allowHdContent) {
                this.allowHdContent = allowHdContent;
                this.context = context;
            }

            @Override
            public void selectTracks(final MediaPresentationDescription manifest, final int periodIndex, final Output output) throws IOException {
                final Period period = manifest.getPeriod(periodIndex);
                for (int i = 0; i < period.adaptationSets.size(); i++) {
                    final AdaptationSet adaptationSet = period.adaptationSets.get(i);
                    if (adaptationSet.type == AdaptationSet.TYPE_VIDEO) {
                        // The null argument places no restriction on container MIME types, and the
                        // last argument asks the utility to drop HD formats when HD is not
                        // allowed.
                        final int[] representationIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context,
                                                                                                                       adaptationSet.representations,
                                                                                                                       null, !allowHdContent);
                        final int representationCount = representationIndices.length;
                        // Two or more survivors are also offered together as one adaptive track,
                        // while a single survivor is offered only as a fixed track. Every survivor
                        // is also reported as fixed, and TrackSelectorOutput's set removes the
                        // duplicates.
                        if (representationCount > 1) {
                            output.adaptiveTrack(manifest, periodIndex, i, representationIndices);
                        }
                        for (int j = 0; j < representationCount; j++) {
                            output.fixedTrack(manifest, periodIndex, i, representationIndices[j]);
                        }
                    }
                }
            }
        }

        /**
         * Keeps any representation whose codec string the controller reports as a supported audio
         * codec, and reports each one as a fixed track, never an adaptive one.
         */
        class DashAudioTrackSelector implements DashTrackSelector {

            @Override
            public void selectTracks(final MediaPresentationDescription manifest, final int periodIndex, final Output output) throws IOException {
                final Period period = manifest.getPeriod(periodIndex);
                for (int i = 0; i < period.adaptationSets.size(); i++) {
                    final AdaptationSet adaptationSet = period.adaptationSets.get(i);
                    final List<Representation> representations = adaptationSet.representations;
                    for (int j = 0; j < representations.size(); j++) {
                        final Format format = representations.get(j).format;
                        if (PlayerController.isSupportedAudioCodec(format.codecs)) {
                            output.fixedTrack(manifest, periodIndex, i, j);
                        }
                    }
                }

            }
        }

        /**
         * Collects the representation indices a selector reports and ignores reports for any other
         * period or adaptation set. Indices are kept in a TreeSet, so a representation reported in
         * both an adaptive and a fixed track is stored once.
         */
        private class TrackSelectorOutput implements DashTrackSelector.Output {

            private final int periodIndex;
            private final int adaptationSetIndex;
            private final Set<Integer> indices;

            public TrackSelectorOutput(int periodIndex, int adaptationSetIndex) {
                this.periodIndex = periodIndex;
                this.adaptationSetIndex = adaptationSetIndex;
                this.indices = new TreeSet<Integer>();
            }

            boolean contains(int representationIndex) {
                return indices.contains(representationIndex);
            }

            @Override
            public void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex, int[] representationIndices) {
                // Example: an output for period 0, set 2 ignores adaptiveTrack(manifest, 0, 1, {0,
                // 1}) but keeps {0, 1} from adaptiveTrack(manifest, 0, 2, {0, 1}).
                if (periodIndex == this.periodIndex && adaptationSetIndex == this.adaptationSetIndex) {
                    for (int i : representationIndices) {
                        indices.add(i);
                    }
                }
            }

            @Override
            public void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex, int trackIndex) {
                if (periodIndex == this.periodIndex && adaptationSetIndex == this.adaptationSetIndex) {
                    indices.add(trackIndex);
                }
            }
        }

        /**
         * Pairs a selected representation with its representation index and its adaptation set
         * index within the period.
         */
        private final class Element {

            public final int index;
            public final int adaptationSet;
            public final Representation element;

            private Element(final int index, final int adaptationSet, final Representation element) {
                this.index = index;
                this.adaptationSet = adaptationSet;
                this.element = element;
            }
        }

        /**
         * Holds the build arguments across the asynchronous UTC timing lookup, so renderers can be
         * built once the server clock offset is known.
         */
        private class TimestampCallback implements UtcTimingElementResolver.UtcTimingCallback {

            private final MediaPresentationDescription manifest;
            private final ManifestFetcher<MediaPresentationDescription> manifestFetcher;
            private final PlayerController playerController;
            private final DrmConfiguration drmConfiguration;
            private final PlayerModel playerModel;
            private final Callback callback;

            private TimestampCallback(MediaPresentationDescription manifest,
                                      ManifestFetcher<MediaPresentationDescription> manifestFetcher,
                                      PlayerController playerController,
                                      DrmConfiguration drmConfiguration,
                                      PlayerModel playerModel,
                                      Callback callback) {
                this.manifest = manifest;
                this.manifestFetcher = manifestFetcher;
                this.playerController = playerController;
                this.drmConfiguration = drmConfiguration;
                this.playerModel = playerModel;
                this.callback = callback;
            }

            @Override
            public void onTimestampResolved(UtcTimingElement utcTiming, long elapsedRealtimeOffset) {
                try {
                    final TrackRendererPlugin.TrackRendererContainer[] renderer =
                            buildRenderers(manifest, manifestFetcher, playerController,
                                           drmConfiguration, playerModel, elapsedRealtimeOffset);
                    callback.onModelCreated(playerModel, renderer);
                } catch (BranovexPlayerException e) {
                    playerController.getPlayerListeners().fireError(e);
                }
            }

            @Override
            public void onTimestampError(UtcTimingElement utcTiming, IOException e) {
                // A failed lookup is logged but not fatal: building then proceeds with offset 0,
                // the same path as a dynamic manifest without a timing element.
                Log.e(TAG, "Failed to resolve UtcTiming element [" + utcTiming + "]", e);
                // Continue without a clock offset
                try {
                    final TrackRendererPlugin.TrackRendererContainer[] renderer =
                            buildRenderers(manifest, manifestFetcher, playerController,
                                           drmConfiguration, playerModel, 0);
                    callback.onModelCreated(playerModel, renderer);
                } catch (BranovexPlayerException e1) {
                    playerController.getPlayerListeners().fireError(e1);
                }
            }
        }
    }
}
