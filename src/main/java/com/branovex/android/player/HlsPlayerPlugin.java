/*
 * Turns an HLS playlist URL into a player model and its track renderers. build fetches the
 * playlist once and delivers the result on the looper of the controller's main handler.
 * buildRenderers then fills the PlayerModel with video qualities, audio entries and subtitle
 * tracks, and builds one chunk-backed sample source that the video, audio and text renderers
 * share. Subtitle tracks supplied by the controller become extra text sources. Failures go to the
 * controller's player listeners instead of the callback, and the nested selector limits adaptive
 * switching to the same variants the model lists.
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
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.HlsTrackSelector;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HlsPlayerPlugin implements PlayerPlugin {
    /**
     * Each allocation in the load control's allocator is 256 * 1024 = 262,144 bytes; times
     * BUFFER_SEGMENTS this gives the sample source's 16,777,216-byte (16 MiB) buffer.
     */
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    private static final int BUFFER_SEGMENTS = 64;
    private static final String TAG = HlsPlayerPlugin.class.getSimpleName();

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // Only format value 1 is accepted; the DRM configuration has no effect on the answer.
        return format == 1;
    }

    @Override
    public PlayerModelBuilder create() {
        // Each call returns a fresh builder; being an inner class, it keeps a reference to this
        // plugin.
        return new HlsPlayerModelBuilder();
    }

    class HlsPlayerModelBuilder extends BasePlayerModelBuilder {

        @Override
        public void build(@NonNull final String manifestUrl, @NonNull final PlayerController playerController, @Nullable final DrmConfiguration drmConfiguration, final Callback callback) {
            HlsPlaylistParser parser = new HlsPlaylistParser();
            // Unlike the media data source built in buildRenderers, this one is given no bandwidth
            // meter.
            final UriDataSource manifestDataSource = playerController.getDataSourceFactory().create(playerController.getContext(), null);
            ManifestFetcher<HlsPlaylist> fetcher = new ManifestFetcher<>(manifestUrl, manifestDataSource, parser);
            // Loads the playlist a single time, and both callbacks run on the looper of the
            // controller's main handler.
            fetcher.singleLoad(playerController.getMainHandler().getLooper(), new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                @Override
                public void onSingleManifest(HlsPlaylist manifest) {
                    try {
                        final PlayerModel playerModel = new PlayerModel();
                        // If building throws, onModelCreated is never called and the error is
                        // fired to the listeners instead.
                        TrackRendererPlugin.TrackRendererContainer[] renderers = buildRenderers(manifestUrl, playerController, drmConfiguration, manifest, playerModel);
                        callback.onModelCreated(playerModel, renderers);
                    } catch (BranovexPlayerException e) {
                        playerController.getPlayerListeners().fireError(e);
                    }
                }

                @Override
                public void onSingleManifestError(IOException e) {
                    // Any I/O failure while loading is reported as a manifest-loading error, with
                    // the cause attached.
                    playerController.getPlayerListeners().fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED, BranovexPlayerException.MSG_MANIFEST_LOADING_FAILED, e));
                }
            });
        }

        /**
         * Fills playerModel as a side effect and returns four renderer slots in the order video,
         * audio, text, empty.
         */
        private TrackRendererPlugin.TrackRendererContainer[] buildRenderers(String url, PlayerController playerController, DrmConfiguration drmConfiguration,
                                                                            HlsPlaylist manifest, PlayerModel playerModel) throws BranovexPlayerException {
            Handler mainHandler = playerController.getMainHandler();
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // These tracks are used twice: they are appended to the model, and each one with a URL
            // becomes its own text sample source.
            List<SubtitleTrack> subtitleTracks = playerController.getSubtitleTracks();
            
            // Inverted again for HlsVideoTrackSelector, so both this selection and the chunk
            // source's selector apply the same HD rule.
            boolean filterHdContent = !playerController.isHdPlaybackEnabled();
            Log.i(TAG, "Removing HD representations: " + filterHdContent);
            
            Point limit = ScreenUtils.getScreenSize(playerController.getContext());
            Log.i(TAG, "Representation size limit due to screen size: " + limit.x + "x" + limit.y);

            

            // A media (non-master) playlist adds no video or audio entries; the model then holds
            // only the controller's subtitle tracks.
            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                int[] variantIndices = null;
                try {
                    // Returns indices into masterPlaylist.variants for the variants the device can
                    // decode, leaving out HD ones when filterHdContent is set.
                    variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                                                                                                   playerController.getContext(), masterPlaylist.variants, null, filterHdContent);
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    // A failed decoder query stops model creation with a decoder-initialization
                    // error.
                    throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, BranovexPlayerException.MSG_VIDEO_DECODER_INITIALIZATION, e);
                }
                // The loop below lists only the selected variants, as the chunk source's selector
                // offers only those.
                if (variantIndices.length == 0) {
                    // With nothing playable, no model is built and the error reaches the listeners
                    // through build's catch block.
                    throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_NO_PLAYABLE_CONTENT, "No HLS variants found that can be played on this device", null);
                }

                List<Variant> variants = masterPlaylist.variants;

                VideoTrack videoTrack = new VideoTrack();
                playerModel.addVideoTrack(videoTrack); // HLS has only one video track

                for (int i = 0; i < variantIndices.length; i++) {
                    Format format = variants.get(variantIndices[i]).getFormat();
                    // Only variants with a non-negative width and height become video qualities;
                    // for example, a selected variant with width -1 adds no quality but can still
                    // add an audio track.
                    if (format.width >= 0 && format.height >= 0) {
                        VideoTrackQuality quality = new VideoTrackQuality(format);
                        videoTrack.addQuality(quality);
                    }
                    // Each selected variant with a known sampling rate adds its own AudioTrack, so
                    // three such variants give three audio entries, all with id -1.
                    if (format.audioSamplingRate != -1) {
                        AudioTrack audioTrack = new AudioTrack(-1L, format);
                        playerModel.addAudioTrack(audioTrack);
                    }
                }

                // Playlist subtitle renditions get only a language and a name, taken from the
                // format id; they have no URL of their own and play through the HLS source.
                List<Variant> subtitleVariants = masterPlaylist.subtitles;
                for (int i = 0; i < subtitleVariants.size(); i++) {
                    Format format = subtitleVariants.get(i).getFormat();
                    SubtitleTrack subtitleTrack = new SubtitleTrack();
                    subtitleTrack.setLanguage(format.language);
                    subtitleTrack.setName(format.id);
                    playerModel.addSubtitleTrack(subtitleTrack);
                }
            }
            // Subtitle tracks from the controller come after any from the playlist in the model,
            // as their sources come after the HLS source below.
            for (int i = 0; i < subtitleTracks.size(); i++) {
                playerModel.addSubtitleTrack(subtitleTracks.get(i));
            }


            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            // Shared by the chunk source and every subtitle SingleSampleSource, so all of their
            // downloads go through the same bandwidth meter.
            final UriDataSource dataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            // The selector is given !filterHdContent as its allow-HD flag, which keeps the
            // variants it offers in line with those selected above.
            HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, url,
                    manifest, new HlsVideoTrackSelector(playerController.getContext(), !filterHdContent),
                    bandwidthMeter, timestampAdjusterProvider,
                    1, 5000L, 20000L, playerController.getMainHandler(), playerController.getChunkEventListener());

            // The buffer is 64 * 262,144 = 16,777,216 bytes; chunk load events reach the
            // controller through ChunkSampleSourceListener.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, new ChunkSampleSourceListener(playerController), 0);


            // Video

            final TrackRendererPlugin.TrackRendererContainer videoRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video, sampleSource, null);


            // Audio reads from the same sampleSource as video, so both come from one set of HLS
            // chunks.
            TrackRendererPlugin.TrackRendererContainer audioRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio, sampleSource, null);



            // Text

            SampleSource[] textSampleSources = new SampleSource[1 + subtitleTracks.size()];
            // Slot 0 carries the playlist's own subtitles, and controller track i goes to slot i +
            // 1, the same order the model lists them in.
            textSampleSources[0] = sampleSource;
            for (int i = 0; i < subtitleTracks.size(); i++) {
                SubtitleTrack subtitleTrack = subtitleTracks.get(i);
                // Only tracks with a URL get a source of their own.
                if (subtitleTrack.getUrl() != null) {
                    // Loads the whole subtitle file from its URL through the shared data source,
                    // with a text format built from the track's id, MIME type and language.
                    SingleSampleSource subtitleSampleSource = new SingleSampleSource(Uri.parse(subtitleTrack.getUrl()), dataSource, MediaFormat.createTextFormat(subtitleTrack.getId(), subtitleTrack.getMimeType(),
                            MediaFormat.NO_VALUE, -2L, subtitleTrack.getLanguage()));
                    textSampleSources[i + 1] = subtitleSampleSource;
                }
            }


            // Unlike the video and audio calls, this one passes the whole source array and the
            // data source.
            TrackRendererPlugin.TrackRendererContainer textRenderer = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle, textSampleSources, null, dataSource);


            // The fourth slot stays empty
            return new TrackRendererPlugin.TrackRendererContainer[]{videoRenderer, audioRenderer, textRenderer, null};

        }

        /**
         * Offers what the default selector offers, less the HD variants when HD content is not
         * allowed.
         */
        class HlsVideoTrackSelector implements HlsTrackSelector {

            /**
             * Used for both the device-capability query and the default selector instance.
             */
            private final Context context;
            /**
             * Passed on negated, as the filter-HD flag of the capability query.
             */
            private final boolean allowHdContent;

            HlsVideoTrackSelector(Context context, boolean allowHdContent) {
                this.allowHdContent = allowHdContent;
                this.context = context;
            }

            @Override
            public void selectTracks(HlsMasterPlaylist playlist, final Output output) throws IOException {
                final List<Variant> allowedVariants = new ArrayList<>();
                // This is the same query as in buildRenderers, with the same flag, so the allowed
                // set matches the variants listed in the model.
                for (int index : VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context, playlist.variants, null, !allowHdContent)) {
                    allowedVariants.add(playlist.variants.get(index));
                }
                // Builds a new default selector on every call and relies on it to call the wrapper
                // synchronously, while allowedVariants is filled.
                DefaultHlsTrackSelector.newDefaultInstance(context).selectTracks(playlist, new Output() {
                    @Override
                    public void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants) {
                        List<Variant> allowed = new ArrayList<>(Arrays.asList(variants));
                        // retainAll keeps the default selector's order and compares variants by
                        // their equals method.
                        allowed.retainAll(allowedVariants);
                        // As the default selector does, one variant is no adaptive track.
                        if (allowed.size() > 1) {
                            output.adaptiveTrack(playlist, allowed.toArray(new Variant[allowed.size()]));
                        }
                    }

                    @Override
                    public void fixedTrack(HlsMasterPlaylist playlist, Variant variant) {
                        // A fixed track outside the allowed set is dropped, and output receives
                        // nothing for it.
                        if (allowedVariants.contains(variant)) {
                            output.fixedTrack(playlist, variant);
                        }
                    }
                });
            }
        }
    }
}
