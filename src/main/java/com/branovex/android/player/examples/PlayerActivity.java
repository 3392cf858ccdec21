/*
 * Hosts a player view with play/pause, seek bar, chapter list, time labels and a settings popup,
 * and wires each helper controller to the view's one PlayerController. onCreate builds the UI,
 * reads application meta-data for the loop toggle and error style, runs registered extensions,
 * then opens the URL from the intent extras, but only on a fresh start. Start, resume and stop are
 * forwarded to the view's lifecycle delegate, and the player is released on stop and destroy.
 * Player errors are logged, optionally reported or handed to a custom handler, and always end the
 * activity. Taps toggle the controls; delayed hides go through one shared Timer that each new
 * visibility call cancels.
 */
package com.branovex.android.player.examples;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.views.AudioTrackSelectionDialogFragment;
import com.branovex.android.views.CustomSeekBar;
import com.branovex.android.views.PlayerViewProvider;
import com.branovex.android.views.ScalingModeSelectionDialogFragment;
import com.branovex.android.views.SubtitleSelectionDialogFragment;
import com.branovex.sdk.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that plays content in a player view with basic playback controls.
 */
@Deprecated
public class PlayerActivity extends Activity implements PlayerViewProvider {

    private static final String TAG = PlayerActivity.class.getSimpleName();
    private PlayerView playerView;
    private SeekBarController seekbarController;
    /**
     * Views faded in and out together by setControlsVisible; onCreate fills it with the top bar,
     * the bottom bar and the play/pause toggle.
     */
    private List<View> controls = new ArrayList<>();
    /**
     * Pending delayed visibility change; each setControlsVisible call cancels it, so at most one
     * is ever outstanding.
     */
    private Timer controlsTimer;
    /**
     * Last requested state. It starts false, so the first tap asks to show the controls; views
     * that are already visible are left untouched and only the action bar changes.
     */
    private boolean controlsVisible;
    private ChapterListView chapterList;
    /**
     * Static, so registrations last for the whole process and apply to every instance created
     * afterwards.
     */
    private static final List<Extension> EXTENSIONS = new ArrayList<>();

    /**
     * No duplicate check: an extension registered twice gets each callback twice.
     */
    public static void registerExtension(@NonNull Extension extension) {
        EXTENSIONS.add(extension);
    }

    /**
     * Every mode logs the error and finishes the activity; ReportActivity also launches the report
     * screen, and CustomHandler also calls the handler.
     */
    public enum ErrorReporting {
        ReportActivity,
        LogOnly,
        CustomHandler
    }

    private ErrorHandler errorHandler;
    /**
     * Defaults to LogOnly; the meta-data in onCreate, setErrorReporting or setErrorHandler can
     * change it.
     */
    private ErrorReporting errorReporting = ErrorReporting.LogOnly;

    /**
     * onCreate runs after all views, listeners and meta-data are set up but before content is
     * opened; onDestroy runs before the player is released.
     */
    public interface Extension {
        void onCreate(PlayerActivity activity);
        void onDestroy(PlayerActivity activity);
    }

    public interface ErrorHandler {
        void onError(BranovexPlayerException ex);
    }

    //-------------------------------------------------------------
    // Activity Lifecycle
    //-------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Must come before every findViewById call below, which would otherwise return null.
        setContentView(R.layout.player_activity_sdk);

        playerView = (PlayerView) findViewById(R.id.player_View);
        final CustomSeekBar seekBar = (CustomSeekBar) findViewById(R.id.seek_bar);
        chapterList = (ChapterListView) findViewById(R.id.chapterList);
        final ToggleButton playPauseToggle = (ToggleButton) findViewById(R.id.play_pause_toggle);
        final TextView currentTimeField = (TextView) findViewById(R.id.time_current);
        final TextView totalTimeField = (TextView) findViewById(R.id.time_total);
        controls.add(findViewById(R.id.player_container_top));
        controls.add(findViewById(R.id.player_container_bottom));
        controls.add(findViewById(R.id.play_pause_toggle));
        View settingsButton = findViewById(R.id.settings);
        // The popup reuses onCreateOptionsMenu and onOptionsItemSelected, so enabled items reflect
        // the track and chapter counts at the moment of the click.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, v);
                Menu menu = popupMenu.getMenu();
                onCreateOptionsMenu(menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
                popupMenu.show();
            }
        });
        final View loadingProgress = findViewById(R.id.loading_progress);

        // The spinner shows only while Preparing or Buffering and hides in every other state.
        playerView.getPlayerController().addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onStateChanged(@NonNull PlayerController.State state) {
                if (state == PlayerController.State.Preparing || state == PlayerController.State.Buffering) {
                    loadingProgress.setVisibility(View.VISIBLE);
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        });

        // onError may finish the activity, so any error reported by the controller closes the
        // player screen.
        playerView.getPlayerController().addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException error) {
                PlayerActivity.this.onError(error);
            }
        });

        PlayPauseController playPauseButtonController = new PlayPauseController(playPauseToggle, true);
        playPauseButtonController.init(playerView.getPlayerController());

        // Starting a drag shows the controls and cancels a pending hide; releasing hides them
        // again 2000 ms later.
        seekbarController = new SeekBarController(seekBar, chapterList) {
            @Override
            protected void setSeeking(boolean seeking) {
                super.setSeeking(seeking);
                if (!seeking) {
                    setControlsVisible(false, 2000);
                } else {
                    setControlsVisible(true);
                }
            }
        };

        seekbarController.init(playerView.getPlayerController());

        // Runs on recreation too, unlike open below; a null id only disconnects when a download
        // service is already bound.
        if (intent != null && intent.getExtras() != null) {
            String downloadId = intent.getExtras().getString(SdkConsts.INTENT_PROGRESSIVE_DOWNLOAD_ID, null);
            seekbarController.trackDownload(downloadId, this);
        }

        // A chapter click that seeks hides the controls 500 ms later; a click without a seek
        // leaves them as they are.
        ChapterListViewController chapterListViewController = new ChapterListViewController(chapterList) {
            @Override
            protected void onChapterClicked(boolean seek) {
                if (seek) {
                    setControlsVisible(false, 500);
                }
            }
        };
        chapterListViewController.init(playerView.getPlayerController());

        TimesController timesController = new TimesController(currentTimeField, totalTimeField);
        timesController.init(playerView.getPlayerController());

        // The loop toggle is drawn at 30% opacity when off and fully opaque when on.
        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.loop_toggle);
        toggleButton.setAlpha(0.3f);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playerView.getPlayerController().setLoopingEnabled(isChecked);
                toggleButton.setAlpha(isChecked ? 1.0f : 0.3f);
            }
        });

        try {
            // Meta-data flag player_sdk_loop_controls reveals the loop toggle, and
            // player_sdk_error_handling equal to REPORT in any case selects ReportActivity; other
            // values keep the current mode.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                if (appInfo.metaData.getBoolean("player_sdk_loop_controls", false)) {
                    toggleButton.setVisibility(View.VISIBLE);
                }

                String errorStyle = appInfo.metaData.getString("player_sdk_error_handling", null);
                if (errorStyle != null) {
                    if ("REPORT".equals(errorStyle.toUpperCase())) {
                        errorReporting = ErrorReporting.ReportActivity;
                    }
                }

            } else {
                Log.e(TAG, "No meta-data available for application!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get meta-data: " + e.getMessage());
        }

        // Extensions run after the meta-data is read, so an extension that calls setErrorReporting
        // or setErrorHandler overrides it.
        for (Extension extension : EXTENSIONS) {
            Log.d(TAG, "Calling extension::onCreate : " + extension);
            extension.onCreate(this);
        }

        boolean autoPlay = true;
        // Content is opened only on a fresh start, not when the activity is recreated with saved
        // state.
        if (intent != null && savedInstanceState == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString(SdkConsts.INTENT_URL);
                // Without a start position the content plays from its start.
                long positionToPlay = extras.getLong(SdkConsts.INTENT_POSITION_TO_PLAY, 0);
                autoPlay = extras.getBoolean(SdkConsts.INTENT_START_PLAYING, true);
                String progressiveDownloadId = extras.getString(SdkConsts.INTENT_PROGRESSIVE_DOWNLOAD_ID, null);
                DrmConfiguration drmTodayConfiguration = extras.getParcelable(SdkConsts.INTENT_DRM_CONFIGURATION);

                // Content backed by a progressive download always starts at 0, ignoring any
                // requested start position.
                if (progressiveDownloadId != null) {
                    positionToPlay = 0;
                }

                open(url, positionToPlay, autoPlay, drmTodayConfiguration);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lifecycle callbacks only forward to the player view's delegate, after the framework
        // call.
        playerView.getLifecycleDelegate().resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerView.getLifecycleDelegate().start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released on every stop, so it does not keep playing while the activity is
        // hidden.
        playerView.getLifecycleDelegate().releasePlayer(false);
    }

    //-------------------------------------------------------------
    // Public
    //-------------------------------------------------------------
    @Override
    @Nullable
    public PlayerView getPlayerView() {
        return playerView;
    }

    public void open(@Nullable String url, long positionMs, boolean autoPlay, DrmConfiguration drmConfiguration) {
        // A null or empty URL is ignored silently: nothing opens and no error is raised.
        if (url == null || url.isEmpty()) {
            return;
        }

        playerView.getPlayerController().open(new PlaybackState(url, positionMs, autoPlay, drmConfiguration));
    }

    /**
     * ReportActivity passes the full stack trace, the message and the controller's current path.
     * CustomHandler without a handler set behaves like LogOnly.
     */
    protected void onError(BranovexPlayerException error) {
        Log.e(TAG, "Player Error: " + error.getMessage(), error);

        if (errorReporting == ErrorReporting.ReportActivity) {
            Intent errorActivity = new Intent(this, ErrorReportActivity.class);

            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            errorActivity.putExtra(ErrorReportActivity.INTENT_ERROR, exceptionAsString);
            errorActivity.putExtra(ErrorReportActivity.INTENT_ERROR_MESSAGE, error.getMessage());
            errorActivity.putExtra(SdkConsts.INTENT_URL, playerView.getPlayerController().getPath());

            startActivity(errorActivity);
        } else if (errorReporting == ErrorReporting.CustomHandler && errorHandler != null) {
            errorHandler.onError(error);
        }

        // Runs in every mode, so the player screen always closes after an error.
        finish();
    }

    public void setErrorReporting(ErrorReporting errorReporting) {
        this.errorReporting = errorReporting;
    }

    /**
     * Also switches the mode to CustomHandler; a later setErrorReporting call can switch it away
     * again while keeping the handler.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        this.errorReporting = ErrorReporting.CustomHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds the download service before extensions and the player are torn down.
        seekbarController.stopTrackingDownload(this);

        for (Extension extension : EXTENSIONS) {
            Log.d(TAG, "Calling extension::onDestroy : " + extension);
            extension.onDestroy(this);
        }

        playerView.getLifecycleDelegate().releasePlayer(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here; a finger lift toggles the controls
        // and consumes the event, other actions go to the default handling.
        boolean eventConsumed = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setControlsVisible(!controlsVisible);
        } else {
            eventConsumed = super.onTouchEvent(event);
        }
        return eventConsumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_settings_menu_sdk, menu);

        // Languages are enabled only with more than one audio track, subtitles with at least one;
        // chapters are shown and enabled only when the list has entries.
        menu.findItem(R.id.btn_languages).setEnabled(playerView.getPlayerController().getAudioTracks().size() > 1);
        menu.findItem(R.id.btn_subtitles).setEnabled(playerView.getPlayerController().getSubtitleTracks().size() > 0);

        boolean hasChapters = chapterList != null && chapterList.getChapters().size() > 0;
        menu.findItem(R.id.btn_chapters).setVisible(hasChapters);
        menu.findItem(R.id.btn_chapters).setEnabled(hasChapters);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.btn_subtitles) {
            // While a download is tracked, a dialog explaining the feature is unavailable replaces
            // the subtitle picker.
            if(seekbarController.isTrackingDownload()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.common_subtitles);
                builder.setMessage(R.string.dialog_fragm_feature_unavailable_while_downloading);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                SubtitleSelectionDialogFragment subtitleSelectionDialogFragment = SubtitleSelectionDialogFragment.newInstance(this);
                subtitleSelectionDialogFragment.show(getFragmentManager(), "subtitleSelection");
            }
        } else if (itemId == R.id.btn_languages) {
            AudioTrackSelectionDialogFragment dialog = AudioTrackSelectionDialogFragment.newInstance(this);
            dialog.show(getFragmentManager(), "audioSelection");
        } else if (itemId == R.id.btn_chapters) {
            // The chapter list sits in the bottom bar.
            setControlsVisible(true);
        } else {
            // The scaling dialog opens and the item still falls through to the framework handling,
            // like any unknown item, whose result is returned.
            if (itemId == R.id.btn_scaling_mode) {
                ScalingModeSelectionDialogFragment scalingModeDialog = ScalingModeSelectionDialogFragment.newInstance(this);
                scalingModeDialog.show(getFragmentManager(), "scalingSelection");
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Starting playback hides the controls after 500 ms; pausing leaves them visible.
     */
    public void togglePlay(View view) {
        if (playerView.getPlayerController().isPlaying()) {
            playerView.getPlayerController().pause();
        } else {
            playerView.getPlayerController().play();
            setControlsVisible(false, 500);
        }
    }

    /**
     * Cancels any pending delayed change first, so an immediate call overrides a scheduled one
     * even when the state is unchanged. Only GONE views fade in and only VISIBLE ones fade out,
     * sharing one loaded animation, and the action bar follows.
     */
    public void setControlsVisible(final boolean visible) {
        if (controlsTimer != null) {
            controlsTimer.cancel();
        }

        if (visible != controlsVisible) {
            controlsVisible = visible;
            if (visible) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein_sdk);
                for (View control : controls) {
                    if (control.getVisibility() == View.GONE) {
                        control.setVisibility(View.VISIBLE);
                        control.startAnimation(animation);
                    }
                }
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout_sdk);
                for (View control : controls) {
                    if (control.getVisibility() == View.VISIBLE) {
                        control.setVisibility(View.GONE);
                        control.startAnimation(animation);
                    }
                }
            }

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * A delay of 0 acts at once. Otherwise a new Timer is needed because a cancelled Timer cannot
     * be reused, and a negative delay makes Timer.schedule throw.
     */
    public void setControlsVisible(final boolean visible, int delay) {
        if (delay == 0) {
            setControlsVisible(visible);
        } else {
            if (controlsTimer != null) {
                controlsTimer.cancel();
            }
            controlsTimer = new Timer();
            controlsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer's thread, so the view changes are posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setControlsVisible(visible);
                        }
                    });
                }
            }, delay);
        }
    }

    /**
     * Lets callers add views to the top bar; findViewById yields null if the layout lacks this id.
     */
    public ViewGroup getTopbarExtension() {
        return (ViewGroup) findViewById(R.id.player_container_top_extras);
    }
}
