/*
 * Builds the player model and the ExoPlayer renderers for Smooth Streaming content. The plugin
 * accepts content type 2 and hands out a ModelBuilder. Its build method loads the manifest once on
 * the main looper and, on success, calls buildRenderer. buildRenderer fills the PlayerModel with
 * video qualities, audio tracks and subtitle tracks picked by three track selectors. It then wires
 * one chunk source, sample source and renderer container each for video, audio and text, and all
 * of them share one load control and one bandwidth meter. Failures go to the player listeners
 * instead of the callback.
 */
package com.branovex.android.player;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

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
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.smoothstreaming.DefaultSmoothStreamingTrackSelector;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingTrackSelector;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class SmoothStreamingPlayerPlugin implements PlayerPlugin {


    private static final String TAG = SmoothStreamingPlayerPlugin.class.getSimpleName();

    /**
     * Allocation unit of the shared allocator; the per-source buffer limits below are whole
     * multiples of it.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * 200 segments of 64 KiB give video a buffer of 13,107,200 bytes (12.5 MiB).
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 200;
    /**
     * 54 segments of 64 KiB give audio a buffer of 3,538,944 bytes.
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    /**
     * 2 segments of 64 KiB give text a buffer of 131,072 bytes.
     */
    private static final int TEXT_BUFFER_SEGMENTS = 2;
    /**
     * Passed to every SmoothStreamingChunkSource as its live edge latency, so live playback trails
     * the live edge by 30 seconds.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 30000;


    /**
     * The decision rests on the type alone; the DRM configuration is not consulted.
     */
    @Override
    public boolean isFormatSupported(int type, @Nullable DrmConfiguration drmConfiguration) {
        // 2 identifies smooth streaming content
        return type == 2;
    }

    /**
     * Each call returns a fresh builder, so no state is shared between builds.
     */
    @Override
    public PlayerModelBuilder create() {
        return new ModelBuilder();
    }

    /**
     * Turns a playback URL into a PlayerModel plus renderer containers, which it reports through
     * the Callback once the manifest has been fetched and parsed.
     */
    protected class ModelBuilder extends BasePlayerModelBuilder {
        @Override
        public void build(@NonNull final String playbackUrl, @NonNull final PlayerController playerController, @Nullable final DrmConfiguration drmConfiguration, @NonNull final Callback callback) {
            final SmoothStreamingManifestParser manifestParser = new SmoothStreamingManifestParser();
            final UriDataSource manifestDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), null);

            final ManifestFetcher<SmoothStreamingManifest> manifestFetcher = new ManifestFetcher<>(playbackUrl, manifestDataSource, manifestParser);
            // singleLoad fetches and parses the manifest once and delivers the result on the main
            // handler's looper, so both callbacks below run on that thread.
            manifestFetcher.singleLoad(playerController.getMainHandler().getLooper(), new ManifestFetcher.ManifestCallback<SmoothStreamingManifest>() {
                @Override
                public void onSingleManifest(SmoothStreamingManifest manifest) {
                    try {

                        PlayerModel playerModel = new PlayerModel();


                        // The same fetcher is handed on to the chunk sources, so they start from
                        // the manifest it has already loaded.
                        TrackRendererPlugin.TrackRendererContainer[] renderer = buildRenderer(manifest, manifestFetcher, playerController, drmConfiguration, playerModel);
                        callback.onModelCreated(playerModel, renderer);

                    } catch (BranovexPlayerException e) {
                        // If building fails, callback.onModelCreated is never called and the error
                        // goes only to the listeners.
                        playerController.getPlayerListeners().fireError(e);
                    }

                }

                @Override
                public void onSingleManifestError(IOException e) {
                    // Manifest I/O failures are wrapped as a manifest-loading error and reported
                    // through the listeners, not through the callback.
                    playerController.getPlayerListeners().fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED, BranovexPlayerException.MSG_MANIFEST_LOADING_FAILED, e));
                }
            });


        }

        /**
         * Fills playerModel as a side effect and returns four slots: video, audio and text
         * containers, then null. Selectors are created first so that the model's tracks and the
         * chunk sources use the same selection rules.
         */
        protected TrackRendererPlugin.TrackRendererContainer[] buildRenderer(SmoothStreamingManifest manifest, ManifestFetcher<SmoothStreamingManifest> manifestFetcher, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration, @NonNull PlayerModel playerModel) throws BranovexPlayerException {
            final Handler mainHandler = playerController.getMainHandler();
            // One load control is shared by all three chunk sample sources, so their loading is
            // coordinated against a single allocator rather than three separate ones.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            // Shared by the video format evaluator and by every data source. The data sources feed
            // transfer measurements into it, and the evaluator uses them to pick video qualities.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            Context context = playerController.getContext();

            // True exactly when HD playback is disabled on the controller; the video selector then
            // drops HD representations.
            boolean filterHdContent = false;

            if (!playerController.isHdPlaybackEnabled()) {
                filterHdContent = true;
            }
            Log.i(TAG, "Removing HD representations: " + filterHdContent);

            // The video track selector drops representations larger than the screen
            Point screenSize = ScreenUtils.getScreenSize(context);
            Log.i(TAG, "Representation size limit due to screen size: " + screenSize.x + "x" + screenSize.y);


            // Create all track selectors
            final SmoothStreamingTrackSelector videoTrackSelector = new SmoothStreamingVideoTrackSelector(context, SmoothStreamingManifest.StreamElement.TYPE_VIDEO, filterHdContent);
            final SmoothStreamingTrackSelector audioTrackSelector = new SmoothStreamingAudioTrackSelector();
            final SmoothStreamingTrackSelector textTrackSelector = DefaultSmoothStreamingTrackSelector.newTextInstance();

            // Create the tracks for the model
            createVideoTrack(manifest, playerModel, videoTrackSelector);
            createAudioTracks(manifest, playerModel, audioTrackSelector);
            createSubtitleTracks(manifest, playerModel, textTrackSelector);

            // Add normal subtitle tracks (sideloaded ones)
            List<SubtitleTrack> subtitleTracks = playerController.getSubtitleTracks();
            // Sideloaded tracks are appended after the manifest's own subtitle tracks, in the
            // controller's order.
            for (int i = 0; i < subtitleTracks.size(); i++) {
                SubtitleTrack subtitleTrack = subtitleTracks.get(i);
                playerModel.addSubtitleTrack(subtitleTrack);
            }


            // Drm init data
            DrmInitData.Mapped initData = null;
            // Init data exists only for protected manifests. It maps the protection system's UUID
            // to the manifest's protection data, tagged as MP4 video; otherwise it stays null.
            if (manifest.protectionElement != null) {
                initData = new DrmInitData.Mapped();
                initData.put(manifest.protectionElement.uuid,
                        new DrmInitData.SchemeInitData(MimeTypes.VIDEO_MP4, manifest.protectionElement.data));
            }


            // Video
            FormatEvaluator videoFormatEvaluator = playerController.getFormatEvaluator(bandwidthMeter);

            DataSource videoDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // Unlike the text source, the video and audio chunk sources also report chunk events
            // to the controller's listener on the main handler.
            ChunkSource videoChunkSource = new SmoothStreamingChunkSource(manifestFetcher, videoTrackSelector, videoDataSource, videoFormatEvaluator, LIVE_EDGE_LATENCY_MS, playerController.getMainHandler(), playerController.getChunkEventListener());
            // The last argument tags this source's events: video 0, audio 1, text 2.
            ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                    VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, playerController.getMainHandler(), new ChunkSampleSourceListener(playerController), 0);

            TrackRendererPlugin.TrackRendererContainer videoRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video, videoSampleSource, new ChunkSourceInitDataProvider(videoChunkSource, initData));


            // Audio
            DataSource audioDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // Audio uses the codec-filtered audio selector, so the same tracks that
            // createAudioTracks put into the model are the ones this source can load.
            ChunkSource audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher, audioTrackSelector, audioDataSource, null, LIVE_EDGE_LATENCY_MS, playerController.getMainHandler(), playerController.getChunkEventListener());
            ChunkSampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, new ChunkSampleSourceListener(playerController), 1);
            TrackRendererPlugin.TrackRendererContainer audioRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio, audioSampleSource, new ChunkSourceInitDataProvider(audioChunkSource, initData));


            // Text
            UriDataSource textDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // The text chunk source is built without a handler or chunk event listener.
            ChunkSource textChunkSource = new SmoothStreamingChunkSource(manifestFetcher, textTrackSelector, textDataSource, null, LIVE_EDGE_LATENCY_MS);
            ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl,
                    TEXT_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, new ChunkSampleSourceListener(playerController), 2);

            // Create a sample source for every sideloaded subtitle track that has a URL
            SampleSource[] textSampleSources = new SampleSource[1 + subtitleTracks.size()];
            textSampleSources[0] = textSampleSource;
            for (int index = 0; index < subtitleTracks.size(); index++) {
                SubtitleTrack track = subtitleTracks.get(index);
                if (track.getUrl() != null) {
                    // Each sideloaded subtitle reuses the text data source and gets a text
                    // MediaFormat built from the track's id, MIME type and language.
                    textSampleSources[index + 1] = new SingleSampleSource(Uri.parse(track.getUrl()), textDataSource, MediaFormat.createTextFormat(track.getId(), track.getMimeType(),
                            MediaFormat.NO_VALUE, -2L, track.getLanguage()));
                }
            }

            // The text data source is passed on as well, besides being used by the sideloaded
            // sources.
            TrackRendererPlugin.TrackRendererContainer textRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle, textSampleSources, null, textDataSource);


            return new TrackRendererPlugin.TrackRendererContainer[]{videoRenderer, audioRenderer, textRenderer, null};
        }


        /**
         * Builds one VideoTrack for the whole manifest and adds one quality per selected
         * representation from every video stream element.
         */
        private void createVideoTrack(SmoothStreamingManifest manifest, PlayerModel model, SmoothStreamingTrackSelector videoTrackSelector) {
            VideoTrack videoTrack = new VideoTrack(manifest.durationUs);
            model.addVideoTrack(videoTrack);

            List<Element> videoRepresentations = filterFor(manifest, SmoothStreamingManifest.StreamElement.TYPE_VIDEO, videoTrackSelector);
            for (Element element : videoRepresentations) {
                SmoothStreamingManifest.TrackElement trackElement = element.element;

                Format format = trackElement.getFormat();
                videoTrack.addQuality(new VideoTrackQuality(format));
            }
        }


        /**
         * Creates one AudioTrack per selected representation. The name always comes from the
         * stream element, and the stream element's language is used only when the format carries
         * none.
         */
        private void createAudioTracks(SmoothStreamingManifest manifest, PlayerModel model, SmoothStreamingTrackSelector audioTrackSelector) {
            List<Element> audioRepresentations = filterFor(manifest, SmoothStreamingManifest.StreamElement.TYPE_AUDIO, audioTrackSelector);
            for (Element element : audioRepresentations) {
                SmoothStreamingManifest.TrackElement trackElement = element.element;

                Format format = trackElement.getFormat();
                AudioTrack audioTrack = new AudioTrack(manifest.durationUs, format);
                audioTrack.setName(element.streamElement.name);
                if (format.language == null) {
                    audioTrack.setLanguage(element.streamElement.language);
                }
                model.addAudioTrack(audioTrack);
            }
        }


        /**
         * Same scheme as audio. The track is added to the model before its language and name are
         * set, and these later changes apply to the same object.
         */
        private void createSubtitleTracks(SmoothStreamingManifest manifest, PlayerModel model, SmoothStreamingTrackSelector textTrackSelector) {
            List<Element> textRepresentations = filterFor(manifest, SmoothStreamingManifest.StreamElement.TYPE_TEXT, textTrackSelector);
            for (Element element : textRepresentations) {
                SmoothStreamingManifest.TrackElement trackElement = element.element;

                Format format = trackElement.getFormat();
                SubtitleTrack subtitleTrack = new SubtitleTrack(format);
                model.addSubtitleTrack(subtitleTrack);
                if (format.language == null) {
                    subtitleTrack.setLanguage(element.streamElement.language);
                }
                subtitleTrack.setName(element.streamElement.name);
            }
        }

        /**
         * Returns the selected tracks of every stream element of the given type, in manifest
         * order. Each entry keeps its track index and stream element index.
         */
        private List<Element> filterFor(SmoothStreamingManifest manifest, int streamElementType, SmoothStreamingTrackSelector trackSelector) {
            List<Element> result = new ArrayList<>();

            for (int i = 0; i < manifest.streamElements.length; i++) {
                SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[i];
                if (streamElement.type != streamElementType) {
                    continue;
                }
                // Runs the selector once per matching stream element. The output records only
                // indices for that element.
                TrackSelectorOutput trackSelectorOutput = selectTracks(manifest, i, trackSelector);

                for (int j = 0; j < streamElement.tracks.length; j++) {
                    SmoothStreamingManifest.TrackElement trackElement = streamElement.tracks[j];
                    // A null output means the selector threw. In that case every track of the
                    // element is kept unfiltered.
                    if (trackSelectorOutput == null || trackSelectorOutput.contains(j)) {
                        result.add(new Element(j, i, streamElement, trackElement));
                    } else {
                        // Dropped tracks are logged only for video. For example, a 1280x720
                        // representation at 1,500,000 bit/s logs as 1280x720@1500kbps.
                        if (streamElementType == SmoothStreamingManifest.StreamElement.TYPE_VIDEO && trackElement != null) {
                            Format format = trackElement.getFormat();
                            Log.i(TAG, "Removed video representation: " + format.width + "x" + format.height + "@" + (format.bitrate / 1000) + "kbps");
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Returns the indices the selector chose for elementIndex, or null on IOException. Callers
         * treat null as "keep everything".
         */
        private TrackSelectorOutput selectTracks(SmoothStreamingManifest manifest, int elementIndex, SmoothStreamingTrackSelector trackSelector) {
            TrackSelectorOutput output;
            try {
                output = new TrackSelectorOutput(elementIndex);
                trackSelector.selectTracks(manifest, output);
            } catch (IOException e) {
                Log.w(TAG, "Error while filtering elements: " + e.getMessage(), e);
                output = null;
            }
            return output;
        }

        /**
         * Pairs a track with its stream element; index is the track's position within
         * streamElements[elementIndex].tracks.
         */
        private final class Element {
            public final int index;
            public final int elementIndex;
            public final SmoothStreamingManifest.TrackElement element;
            public final SmoothStreamingManifest.StreamElement streamElement;

            private Element(int index, int elementIndex, SmoothStreamingManifest.StreamElement streamElement, SmoothStreamingManifest.TrackElement trackElement) {
                this.index = index;
                this.elementIndex = elementIndex;
                this.element = trackElement;
                this.streamElement = streamElement;
            }
        }

        /**
         * Selects video representations through VideoFormatSelectorUtil for the default display,
         * passing filterHdContent. Elements of other types, when configured with one, pass every
         * track.
         */
        class SmoothStreamingVideoTrackSelector implements SmoothStreamingTrackSelector {

            private final Context context;
            private final int streamElementType;
            private final boolean filterHdContent;

            public SmoothStreamingVideoTrackSelector(Context context, int streamElementType, boolean filterHdContent) {
                this.context = context;
                this.streamElementType = streamElementType;
                this.filterHdContent = filterHdContent;
            }

            @Override
            public void selectTracks(SmoothStreamingManifest manifest, Output output) throws IOException {
                for (int i = 0; i < manifest.streamElements.length; i++) {
                    if (manifest.streamElements[i].type == streamElementType) {
                        if (streamElementType == SmoothStreamingManifest.StreamElement.TYPE_VIDEO) {
                            int[] representations = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                                    context, Arrays.asList(manifest.streamElements[i].tracks), null, filterHdContent);
                            // An adaptive track is reported only when at least two representations
                            // survive. Each survivor is also reported as a fixed track, so a lone
                            // representation still gets selected.
                            if (representations.length > 1) {
                                output.adaptiveTrack(manifest, i, representations);
                            }
                            for (int j = 0; j < representations.length; j++) {
                                output.fixedTrack(manifest, i, representations[j]);
                            }
                        } else {
                            for (int j = 0; j < manifest.streamElements[i].tracks.length; j++) {
                                output.fixedTrack(manifest, i, j);
                            }
                        }
                    }
                }

            }
        }

        /**
         * Reports as fixed tracks only those audio tracks whose codecs
         * PlayerController.isSupportedAudioCodec accepts. Nothing is reported as adaptive.
         */
        class SmoothStreamingAudioTrackSelector implements SmoothStreamingTrackSelector {
            @Override
            public void selectTracks(SmoothStreamingManifest manifest, Output output) throws IOException {
                for (int i = 0; i < manifest.streamElements.length; i++) {

                    SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[i];
                    if (streamElement.type != SmoothStreamingManifest.StreamElement.TYPE_AUDIO) {
                        continue;
                    }
                    for (int j = 0; j < streamElement.tracks.length; j++) {
                        Format format = streamElement.tracks[j].format;
                        if (PlayerController.isSupportedAudioCodec(format.codecs)) {
                            output.fixedTrack(manifest, i, j);
                        }
                    }


                }
            }
        }


        /**
         * Collects selector output for a single stream element. Calls for other elements are
         * ignored, and the set removes duplicate indices from the adaptive and fixed reports.
         */
        private class TrackSelectorOutput implements SmoothStreamingTrackSelector.Output {

            private final int elementIndex;
            private final Set<Integer> indices;

            public TrackSelectorOutput(int elementIndex) {
                this.elementIndex = elementIndex;
                this.indices = new TreeSet<>();
            }

            boolean contains(int index) {
                return indices.contains(index);
            }

            @Override
            public void adaptiveTrack(SmoothStreamingManifest manifest, int element, int[] indices) {
                // The adaptive track's indices are added like fixed ones. The set keeps only which
                // tracks were chosen, not how they are grouped.
                if (element == elementIndex) {
                    for (int i : indices) {
                        this.indices.add(i);
                    }
                }
            }

            @Override
            public void fixedTrack(SmoothStreamingManifest manifest, int element, int index) {
                if (element == elementIndex) {
                    this.indices.add(index);
                }
            }
        }
    }


}
