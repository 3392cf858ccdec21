/*
 * ExoPlayer track renderer for text tracks. Samples are parsed on a HandlerThread, and the
 * resulting SubtitlesModel arrives as a message on the looper passed in. While the renderer is
 * started, it reads format and samples from the source only until a model exists. After that, each
 * doSomeWork call feeds the playback position into the model and has the view refresh. Disabling
 * clears the model, stops the parser thread and posts a null model so the view frees its bitmap.
 */
package com.branovex.sdk.subtitles;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.network.ExtendedDataSource;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

class SubtitlesTrackRenderer extends SampleSourceTrackRenderer implements Handler.Callback, SubtitlesStyleObserver {

    /**
     * arg1 and arg2 of this message carry the text container size; pushModel leaves both at 0, and
     * setTextContainerSize ignores that.
     */
    static final int MSG_UPDATE_MODEL = 0;

    private static final String TAG = "SubtitlesTrackRenderer";

    private final SubtitlesView view;
    private final ExtendedDataSource dataSource;
    @NonNull
    private final Handler textRendererHandler;
    private final MediaFormatHolder formatHolder;
    private SubtitleParserHelper parserHelper;

    /**
     * The thread on which the text decoder is run.
     */
    private HandlerThread parserThread;
    private boolean inputStreamEnded;

    private SubtitlesModel subtitles;

    public SubtitlesTrackRenderer(@NonNull SampleSource[] sources, @NonNull SubtitlesView view, @NonNull Looper textRendererLooper, ExtendedDataSource dataSource) {
        super(sources);
        this.view = view;
        this.dataSource = dataSource;
        // This renderer is the handler's callback, so MSG_UPDATE_MODEL is handled in handleMessage
        // on the given looper.
        this.textRendererHandler = new Handler(textRendererLooper, this);
        this.formatHolder = new MediaFormatHolder();
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        // Tracks are chosen purely by MIME type: plain text, TTML, WebVTT or SubRip.
        return "text/plain".equals(mediaFormat.mimeType) || "application/ttml+xml".equals(mediaFormat.mimeType)
                || "text/vtt".equals(mediaFormat.mimeType) || "application/x-subrip".equals(mediaFormat.mimeType);
    }

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        super.onEnabled(track, positionUs, joining);
        // A new parser thread is started on every enable; the helper is given textRendererHandler
        // so its results come back through handleMessage.
        parserThread = new HandlerThread("textParser");
        parserThread.start();
        parserHelper = new SubtitleParserHelper(parserThread.getLooper(), textRendererHandler);
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        // The model is emptied before being dropped, and the following pushModel sends null, which
        // makes the view release its bitmap.
        if(subtitles != null){
            subtitles.clear();
            subtitles = null;
        }
        parserThread.quit();
        parserThread = null;
        parserHelper.disposeInstance();
        parserHelper = null;
        pushModel();
        super.onDisabled();
    }

    @Override
    protected void onDiscontinuity(long positionUs) {
        // Clearing the end flag lets reading resume after a seek; the flush drops pending parse
        // work and pushModel reposts the current model, which may be null.
        inputStreamEnded = false;
        if(parserHelper != null){
            parserHelper.flush();
        }
        pushModel();
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady) throws ExoPlaybackException {
        // this method is always called once enable has been called
        // steps:
        // 1- fetch format
        // 2- read samples

        if(getState() == TrackRenderer.STATE_STARTED){
            // The parser error is checked first, so a failed parse stops playback with an
            // ExoPlaybackException before the position is applied.
            if(subtitles != null){
                Exception parserError = subtitles.getParserError();
                if(parserError != null){
                    Log.e(TAG, "Subtitles: " + parserError.getMessage(), parserError);
                    throw new ExoPlaybackException(parserError);
                }
                subtitles.setPositionUs(positionUs);
                view.updateModel();
            }

            // Reading happens only while no model exists and the helper is idle, and each call
            // reads at most one format or sample.
            if(!inputStreamEnded && subtitles == null && !parserHelper.isParsing()){
                SampleHolder sampleHolder = parserHelper.getSampleHolder();
                // The helper's sample holder is reused, so old data is cleared before the next
                // read.
                sampleHolder.clearData();
                int result = readSource(positionUs, formatHolder, sampleHolder);
                if(result == SampleSource.FORMAT_READ){
                    parserHelper.setFormat(formatHolder.format);
                }else if(result == SampleSource.SAMPLE_READ){
                    String baseUrl = null;
                    Uri lastUri = dataSource != null ? dataSource.getLastUri() : null;
                    if (lastUri != null) {
                        baseUrl = lastUri.toString();
                        // Cuts off the last path segment, so "a/b/sub.vtt" becomes "a/b".
                        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                    }
                    // The view's current size goes to the parser together with the base URL.
                    parserHelper.startParseOperation(baseUrl, view.getWidth(), view.getHeight());
                }else if(result == SampleSource.END_OF_STREAM){
                    inputStreamEnded = true;
                }
            }
        }
    }

    @Override
    protected long getBufferedPositionUs() {
        // Reporting end of track as the buffered position means the player never waits on this
        // renderer to buffer; isReady likewise always returns true.
        return TrackRenderer.END_OF_TRACK_US;
    }

    @Override
    protected boolean isEnded() {
        // Ends only once the source has reported END_OF_STREAM, and a discontinuity resets that.
        return inputStreamEnded;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    private void pushModel() {
        textRendererHandler.obtainMessage(MSG_UPDATE_MODEL, subtitles).sendToTarget();
    }


    // seems to be called from the UI thread
    @Override
    public boolean handleMessage(Message msg) {
        // This is how both parsed models and the null model sent on disable reach the renderer and
        // its view; other message codes are left unhandled.
        switch (msg.what) {
            case MSG_UPDATE_MODEL:
                subtitles = (SubtitlesModel) msg.obj;
                view.setTextContainerSize(msg.arg1, msg.arg2);
                view.setModel(subtitles);
                return true;
        }
        return false;
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        view.onStyleChange(style);
    }
}
