/*
 * Plays a single progressive file through one ExtractorSampleSource with an MP4 extractor, and
 * adds side-loaded subtitle files as extra single-sample sources. The plugin accepts content type
 * 3 whatever the DRM configuration. Its builder makes one data source from the controller's
 * factory and shares it among the file and subtitle sources. It then requests video, audio and
 * subtitle renderers and passes them with the model to the callback, and a renderer failure is
 * reported through the player listeners instead.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.List;

/**
 * Player plugin for progressive MP4 files (content type 3). The tracks are read from the file
 * itself, so the model lists only the side-loaded subtitles.
 */
final class ExtractorPlayerPlugin implements PlayerPlugin {

    /**
     * The allocator hands out 64 KiB blocks, and 256 of them make the sample source's buffer
     * target of 256 × 65536 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    @Override
    public boolean isFormatSupported(int contentType, @Nullable DrmConfiguration drmConfiguration) {
        // The DRM configuration does not affect the answer; only the content type does.
        return contentType == 3;
    }

    @Override
    public PlayerModelBuilder create() {
        // Each call returns a fresh builder, so state of one build never leaks into the next.
        return new ExtractorPlayerModelBuilder();
    }

    class ExtractorPlayerModelBuilder extends BasePlayerModelBuilder {

        @Override
        public void build(@NonNull String url, @NonNull PlayerController playerController,
                          @Nullable DrmConfiguration drmConfiguration, Callback callback) {
            final PlayerModel playerModel = new PlayerModel();
            // The bandwidth meter is passed only to the data source factory and is not read
            // anywhere else here.
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // One data source serves the media file and every side-loaded subtitle source alike.
            final UriDataSource dataSource = playerController.getDataSourceFactory().create(playerController.getContext(), bandwidthMeter);
            final SampleSource sampleSource = new ExtractorSampleSource(Uri.parse(url), dataSource,
                    new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Mp4Extractor());

            // Slot 0 holds the file's own text tracks, slot i + 1 the side-loaded track i.
            final List<SubtitleTrack> subtitleTracks = playerController.getSubtitleTracks();
            // For example, two side-loaded tracks give an array of 3. A track with a null URL
            // leaves its slot null, and ExoSubtitlesRendererPlugin's builder skips such slots.
            final SampleSource[] textSampleSources = new SampleSource[1 + subtitleTracks.size()];
            textSampleSources[0] = sampleSource;
            for (int i = 0; i < subtitleTracks.size(); i++) {
                SubtitleTrack track = subtitleTracks.get(i);
                // Every track is added to the model whether or not it has a URL, so model track i
                // always corresponds to slot i + 1.
                playerModel.addSubtitleTrack(track);
                if (track.getUrl() != null) {
                    // The side-loaded source's text format takes the track's id, MIME type and
                    // language.
                    textSampleSources[i + 1] = new SingleSampleSource(Uri.parse(track.getUrl()), dataSource,
                            MediaFormat.createTextFormat(track.getId(), track.getMimeType(), MediaFormat.NO_VALUE, -2L, track.getLanguage()));
                }
            }

            try {
                // Video and audio read the same sample source, while the subtitle renderer also
                // receives the shared data source.
                TrackRendererPlugin.TrackRendererContainer video = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video, sampleSource, null);
                TrackRendererPlugin.TrackRendererContainer audio = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio, sampleSource, null);
                TrackRendererPlugin.TrackRendererContainer text = createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle, textSampleSources, null, dataSource);
                // The callback gets the renderers in the order video, audio, text, followed by a
                // null fourth slot.
                callback.onModelCreated(playerModel, new TrackRendererPlugin.TrackRendererContainer[]{video, audio, text, null});
            } catch (BranovexPlayerException e) {
                // On failure the callback is never called, and the error reaches the player
                // listeners only.
                playerController.getPlayerListeners().fireError(e);
            }
        }
    }
}
