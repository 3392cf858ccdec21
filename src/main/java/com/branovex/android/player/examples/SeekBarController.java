/*
 * Maps playback position and buffering onto a seek bar and turns user drags into setPosition calls
 * on a PlayerController. init must run before any callback, since the listeners read the stored
 * controller. With a positive duration, progress is the position's fraction of the duration scaled
 * to the bar's max; with no duration but a seek range, the max becomes the range length. While a
 * progressive download is tracked through a bound download service, its byte progress replaces the
 * buffer as the secondary progress. Chapters from a chapter list view are drawn as markers on a
 * CustomSeekBar.
 */
package com.branovex.android.player.examples;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.SeekBar;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.Download;
import com.branovex.android.downloader.DownloadService;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.Chapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.views.CustomSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A utils class that controls a seek bar.
 */
public class SeekBarController {
    private static final String TAG = SeekBarController.class.getSimpleName();

    private final SeekBar seekBar;
    private PlayerController playerController;
    private final PlayerListener stateListener;
    private final ChapterListViewListener chapterListener;
    private ChapterListView chapterListView;
    /**
     * True while the user drags; updateSeekBar then leaves the progress alone so the thumb does
     * not jump.
     */
    private boolean seeking;
    /**
     * The tracked download once the service reports it; while non-null, the secondary progress
     * comes from its bytes instead of the pre-buffer.
     */
    private Download progressiveDownload;
    private Download.DownloadListener downloadListener = new DownloadListener();
    private ServiceConnection downloaderServiceConnection = new DownloadServiceConnection();
    /**
     * Set when the bind is requested, not when the service actually connects.
     */
    private boolean downloadServiceConnected;
    private String downloadId;
    private long seekRangeStartMs = 0;
    /**
     * -1 means the player has not reported a seek range yet.
     */
    private long seekRangeEndMs = -1;

    public SeekBarController(@NonNull SeekBar seekBar) {
        this.seekBar = seekBar;
        chapterListener = new ChapterListViewListener();
        // Position changes redraw the bar, Preparing and Buffering disable it, and seek range
        // changes are stored before the redraw.
        stateListener = new AbstractPlayerListener() {
            @Override
            public void onPlaybackPositionChanged(long playbackPositionMs) {
                updateSeekBar();
            }

            @Override
            public void onStateChanged(@NonNull PlayerController.State state) {
                seekBar.setEnabled(!(state == PlayerController.State.Preparing || state == PlayerController.State.Buffering));
            }

            @Override
            public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {
                seekRangeStartMs = startTimeMs;
                seekRangeEndMs = endTimeMs;
                updateSeekBar();
            }
        };
    }

    /**
     * Chapter markers are only drawn when this constructor is used with a chapter list view.
     */
    public SeekBarController(@NonNull CustomSeekBar seekBar, @NonNull ChapterListView chapterListView) {
        this(seekBar);
        this.chapterListView = chapterListView;
    }

    /**
     * Connects this controller to the given player controller.
     *
     * @param playerController the player controller to observe
     */
    public void init(@NonNull PlayerController playerController) {
        // Re-initialising detaches the listeners from the previous controller so its events stop
        // reaching this bar.
        if (this.playerController != null) {
            this.playerController.removePlayerListener(stateListener);
            seekBar.setOnSeekBarChangeListener(null);
            if (chapterListView != null && seekBar instanceof CustomSeekBar) {
                chapterListView.removeChapterViewListener(chapterListener);
            }
        }
        this.playerController = playerController;
        this.playerController.addPlayerListener(stateListener);

        if (chapterListView != null && seekBar instanceof CustomSeekBar) {
            chapterListView.addChapterViewListener(chapterListener);
        }

        // A huge max gives fine resolution in duration mode; the bar stays disabled until a state
        // other than Preparing or Buffering arrives.
        seekBar.setMax(Integer.MAX_VALUE);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    protected void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    /**
     * With no download integration it returns without recording the id. If a service is bound it
     * unbinds and drops the download, then rebinds for any non-null id, even the same one; a null
     * id only disconnects. For example, tracking "a" then calling with "b" unbinds, recurses, and
     * binds again so the connection callback matches "b".
     */
    public void trackDownload(String downloadId, @NonNull Context context) {
        Class<? extends DownloadService> downloaderIntegration = PlayerSDK.getDownloaderIntegration();
        if(downloaderIntegration == null) {
            Log.e(TAG, "No download service integration class specified! Unable to connect to any download service!");
            return;
        }
        this.downloadId = downloadId;

        if (downloadId != null && !downloadServiceConnected) {
            Log.i(TAG, "Connecting to download service for download with ID: " + downloadId);
            // Start and bind to the download service to receive progress callbacks
            Intent downloadManagerServiceIntent = new Intent(context, downloaderIntegration);
            context.startService(downloadManagerServiceIntent);
            context.bindService(downloadManagerServiceIntent, downloaderServiceConnection, Context.BIND_AUTO_CREATE);
            downloadServiceConnected = true;
        } else if (downloadServiceConnected) {
            Log.i(TAG, "Disconnecting from download service");
            context.unbindService(downloaderServiceConnection);
            // Unbinding does not call onServiceDisconnected, so the download is dropped here.
            downloaderServiceConnection.onServiceDisconnected(null);
            downloadServiceConnected = false;
            // Another id is tracked through a new connection.
            if (downloadId != null) {
                trackDownload(downloadId, context);
            }
        }
    }

    /**
     * Range mode, when there is no duration but an end after the start: with start 100 and end 700
     * the max becomes 600, and getPosition() 400000 gives 400 - 100 = 300. With neither duration
     * nor range the bar resets and is disabled.
     */
    void updateSeekBar() {
        if (playerController.getDuration() <= 0) {
            if (seekRangeEndMs > 0 && seekRangeEndMs > seekRangeStartMs) {
                // Only a seek range. Update the seek range in the seek bar
                int positionMs = (int) (playerController.getPosition() / 1000);
                int positionRelMs = (int) (positionMs - seekRangeStartMs);
                int max = (int) (seekRangeEndMs - seekRangeStartMs);
                seekBar.setMax(max);
                if (!seeking) {
                    seekBar.setProgress(positionRelMs);
                }
                seekBar.setSecondaryProgress(0);
            } else {
                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                seekBar.setEnabled(false);
            }
        } else {
            // Uses the bar's current max, Integer.MAX_VALUE from init unless range mode changed
            // it. With position 30000 and duration 120000 the progress is a quarter of the max.
            // The position is clamped to at least 1, and a non-positive range falls back to the
            // position, filling the bar.
            if (seekBar.isEnabled() && !seeking) {
                long position = playerController.getPosition();
                long rangeMs = seekRangeEndMs >= 0 ? seekRangeEndMs * 1000 : playerController.getDuration();
                long bufferPosition = playerController.getPreBufferTime();

                position = position > 0 ? position : 1; // Avoid NaN
                if (rangeMs <= 0) {
                    rangeMs = position;
                }

                int progress = (int) (seekBar.getMax() * ((double) position / rangeMs));
                int secondaryProgress = (int) (seekBar.getMax() * ((double) bufferPosition / rangeMs));
                seekBar.setProgress(progress);
                if (progressiveDownload == null) {
                    seekBar.setSecondaryProgress(secondaryProgress);
                }
            }
        }
    }

    /**
     * True as soon as an id is set, even before the service connects or if no matching download
     * exists.
     */
    public boolean isTrackingDownload() {
        return downloadId != null;
    }

    public void stopTrackingDownload(@NonNull Context context) {
        if (isTrackingDownload())
            trackDownload(null, context);
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            setSeeking(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Range mode inverts updateSeekBar: progress 300 with start 100 gives
            // setPosition(400000). Otherwise the progress fraction of the max is applied to the
            // duration, and the bar is snapped to that fraction. setSeeking(false) comes last so a
            // subclass reacts after the seek is issued.
            long duration = playerController.getDuration();
            if (duration <= 0 && seekRangeEndMs > 0 && seekRangeEndMs > seekRangeStartMs) {
                playerController.setPosition((seekBar.getProgress() + seekRangeStartMs) * 1000);
            } else {
                double percent = (double) seekBar.getProgress() / seekBar.getMax();
                long position = (long) (playerController.getDuration() * percent);
                playerController.setPosition(position);
                seekBar.setProgress((int) (seekBar.getMax() * percent));
                if (progressiveDownload == null) {
                    seekBar.setSecondaryProgress((int) (seekBar.getMax() * percent));
                }
            }
            setSeeking(false);
        }
    }

    private class ChapterListViewListener implements ChapterListView.ChapterViewListener {
        @Override
        public void onChaptersAvailable(List<Chapter> chapters) {
            // Scales each chapter to thousandths of the duration: positionMs 30 gives 30000 /
            // 120000 = 0.25, drawn at 250. With a zero duration no markers are drawn.
            List<Long> chapterPositions = new ArrayList<>();

            long duration = playerController.getDuration();
            if (duration != 0) {
                for (Chapter chapter : chapters) {
                    long chapterTime = chapter.positionMs * 1000;
                    double ratio = (double) chapterTime / duration;
                    long positionInTimeLine = (long) (1000 * ratio);
                    chapterPositions.add(positionInTimeLine);
                }
                ((CustomSeekBar) seekBar).drawChapterSign(chapterPositions);
            }
        }
    }

    private class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The first download whose id matches case-insensitively is kept and listened to; with
            // no match the bar keeps showing buffer progress.
            if (SeekBarController.this.downloadId != null) {
                DownloadService downloadService = ((DownloadService) service);
                for (Download download : downloadService.getCurrentDownloads()) {
                    if (SeekBarController.this.downloadId.equalsIgnoreCase(download.getId())) {
                        SeekBarController.this.progressiveDownload = download;
                        SeekBarController.this.progressiveDownload.addDownloadListener(downloadListener);
                        return;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (SeekBarController.this.progressiveDownload != null) {
                SeekBarController.this.progressiveDownload.removeDownloadListener(SeekBarController.this.downloadListener);
                SeekBarController.this.progressiveDownload = null;
            }
        }
    }

    private class DownloadListener implements Download.DownloadListener {

        @Override
        public void onDownloadStatusChanged() {
            // On completion the secondary progress is filled and the listener detached, so later
            // updateSeekBar calls use the pre-buffer again.
            if (SeekBarController.this.progressiveDownload != null && SeekBarController.this.progressiveDownload.isCompletedSuccessfully()) {
                seekBar.setSecondaryProgress(seekBar.getMax());
                SeekBarController.this.progressiveDownload.removeDownloadListener(this);
                SeekBarController.this.progressiveDownload = null;
            }
        }

        @Override
        public void onProgress() {
            if (SeekBarController.this.progressiveDownload.isCompletedSuccessfully()) {
                onDownloadStatusChanged();
            } else {
                long downloadedBytes = SeekBarController.this.progressiveDownload.getDownloadedBytes();
                long totalBytes = SeekBarController.this.progressiveDownload.getTotalBytes();
                // An unknown or zero total skips the update; 25 of 100 bytes sets a quarter of the
                // max.
                if (totalBytes > 0) {
                    double bufferPercentage = (double) downloadedBytes / totalBytes;
                    seekBar.setSecondaryProgress((int) (seekBar.getMax() * bufferPercentage));
                }
            }
        }
    }
}
