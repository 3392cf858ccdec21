/*
 * Plays one video and drives an overlay of controls from touch and remote-control keys.
 * initViewVariable binds the views and wires the listeners. startFragment then opens the player
 * with the fragment arguments and subscribes this fragment as PlayerListener, and the player's
 * callbacks update the progress bar, time labels, spinner and play icon. A single Handler hides
 * the overlay after 5 seconds without input and debounces seeks, while seek flags shared between
 * key handlers and player callbacks stop position updates from fighting a seek in progress. Volume
 * keys travel through a local broadcast to a receiver that sets the music stream volume, and play
 * state changes are reported to PrimeTimeAPI under the play token.
 */
package com.lorritro.primetime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.lorritro.primetime.api.PrimeTimeAPI;
import com.lorritro.primetime.api.data.EPlayEvent;
import com.lorritro.primetime.app.AppLog;
import com.lorritro.primetime.tv.adapter.LanguagePlayerSettingAdapter;
import com.lorritro.primetime.ui.DividerItemDecoration;
import com.lorritro.primetime.ui.PtImageCircleView;

public class ContentPlayerFragment extends BaseFragment implements PlayerListener{
    final String TAG = ContentPlayerFragment.class.getSimpleName();

    @Bind(R.id.containerTop) View containerTop;
    @Bind(R.id.containerRoot) FrameLayout containerRoot;
    @Bind(R.id.playerView) PlayerView playerView;
    @Bind(R.id.seekbarPlayerProgress) SeekBar seekbarPlayerProgress;
    @Bind(R.id.btnPlay) PtImageCircleView btnPlay;
    @Bind(R.id.btnSubtitle) PtImageCircleView btnSubtitle;
    @Bind(R.id.btnAudio) PtImageCircleView btnAudio;
    @Bind(R.id.seekbarPlayerAudio) SeekBar seekbarPlayerAudio;
    @Bind(R.id.containerPlayerControl) LinearLayout containerPlayerControl;
    @Bind(R.id.textTitle) TextView textTitle;
    @Bind(R.id.containerSetting) FrameLayout containerSetting;
    @Bind(R.id.languageTitleIcon) ImageView languageTitleIcon;
    @Bind(R.id.languageTitle) TextView languageTitle;
    @Bind(R.id.languageList) RecyclerView languageList;
    @Bind(R.id.languageButton) PtImageCircleView languageButton;
    @Bind(R.id.containerLanguageSetting) LinearLayout containerLanguageSetting;
    @Bind(R.id.textTimePlay) TextView textTimePlay;
    @Bind(R.id.textTimeTotal) TextView textTimeTotal;
    @Bind(R.id.progressBar) ProgressBar progressBar;

    /**
     * Created in initViewVariable on that thread's looper, so anything that posts messages must
     * run after it. It carries the show, hide and stop-seeking messages.
     */
    private Handler handler;
    /**
     * Read from the PLAY_TOKEN argument. sendPlayEvent needs it non-empty and sets it to null
     * after CLOSE, so no event is reported once the fragment has closed.
     */
    private String playToken;
    /**
     * isSeeking, isBtnSeekUp and isBtnSeekDown stop onPlaybackPositionChanged from overwriting a
     * bar the user is moving. onStateChanged clears all of them, together with isChangeAudio, on
     * every state change but Buffering.
     */
    private boolean isSeeking, isShowSetting, isChangeAudio, isBtnSeekUp, isBtnSeekDown, isShowHR;
    /**
     * Total length kept from the first onSeekRangeChanged with a non-zero end. It stays 0 until
     * then, which keeps onPlaybackPositionChanged from dividing by it.
     */
    private long maxProgressTime;

    private PlayerController playController;
    private AudioManager audioManager;

    /**
     * Holds the result of requestAudioFocus from initSystemAudio. onPause abandons focus only when
     * this equals AUDIOFOCUS_GAIN.
     */
    private int audioFocus;
    // The same listener instance must be passed to abandonAudioFocus to release the request
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Values of Message.what that the handler switches on. They are also what onDestroyView and
     * onDestroy remove.
     */
    private final int HIDE_CONTROL_PLAYER = 11, SHOW_CONTROL_PLAYER = 12, STOP_SEEKING = 13;
    /**
     * The same action string builds the single reused keyCodeBroadcast intent and the receiver's
     * filter. onKeyDown overwrites the intent's keyCode extra before every send.
     */
    public final static String ACTION_KEYCODE_BROADCAST_RECEIVER = "ACTION_KEYCODE_BROADCAST_RECEIVER";
    private Intent keyCodeBroadcast = new Intent(ACTION_KEYCODE_BROADCAST_RECEIVER);
    /**
     * Applies keys forwarded by onKeyDown: mute sets 0, down and up step by one, and any other
     * code leaves the volume as read. A missing extra reads as 0, which matches no case. The
     * result is written only when it lies in 0..max. For example, at volume 0 a DOWN gives -1 and
     * nothing changes, and at a max of 15 an UP from 15 gives 16 and is dropped. The early return
     * covers the time before startFragment and initSystemAudio have run, and the time after the
     * views are unbound.
     */
    BroadcastReceiver keyCodeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioManager == null || playController == null || seekbarPlayerAudio == null) {
                AppLog.d(TAG, "keyCodeBroadcastReceiver : audioManager=" + audioManager + ", playController="+ playController);
                return;
            }
            int keyCode = intent.getIntExtra("keyCode", 0);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    seekbarPlayerAudio.requestFocus();
                    volume = 0;
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    seekbarPlayerAudio.requestFocus();
                    volume--;
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    seekbarPlayerAudio.requestFocus();
                    volume++;
                    break;
            }

            if (volume >= 0 && volume <= maxVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                seekbarPlayerAudio.setProgress(volume);
            }
        }
    };

    public ContentPlayerFragment() {
    }

    /**
     * The bundle becomes the fragment arguments. Later it is handed whole to
     * PlayerController.open, and PLAY_TOKEN and MOVIE_TITLE are read from it.
     */
    public static ContentPlayerFragment newInstance(Bundle fragmentArgument) {
        ContentPlayerFragment contentPlayerFragment = new ContentPlayerFragment();
        contentPlayerFragment.setArguments(fragmentArgument);

        return contentPlayerFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player;
    }

    @Override
    protected void initViewVariable(View view) {
        ButterKnife.bind(this, view);

        // HIDE_CONTROL_PLAYER posts itself again every 5 seconds while the track panel is open, so
        // the overlay never hides under an open panel. STOP_SEEKING seeks to the bar's current
        // value.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == HIDE_CONTROL_PLAYER) {
                    if (isShowSetting) {
                        handler.removeMessages(HIDE_CONTROL_PLAYER);
                        handler.sendEmptyMessageDelayed(HIDE_CONTROL_PLAYER, 5000);
                    } else {
                        hideControlPlayer();
                    }
                } else if (msg.what == SHOW_CONTROL_PLAYER) {
                    showControlPlayer();
                } else if (msg.what == STOP_SEEKING) {
                    if (playController != null) {
                        playController.setPosition(seekbarPlayerProgress.getProgress() * maxProgressTime);
                    }
                }
            }
        };
        playToken = getArguments().getString("PLAY_TOKEN", null);

        // The bar works in thousandths of the total length, matching the 1000L * position /
        // maxProgressTime used in onPlaybackPositionChanged. It stays disabled until hideSetting
        // enables it.
        seekbarPlayerProgress.setMax(1000);
        seekbarPlayerProgress.setEnabled(false);

        final int SEEK_UNIT_PERCENT = 15;
        // Each D-pad step moves the bar by 15 of 1000, which is 1.5 % of the length. This is the
        // same step that onKeyDown and onKeyUp apply for the media keys.
        seekbarPlayerProgress.setKeyProgressIncrement(SEEK_UNIT_PERCENT);

        seekbarPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each user change restarts a 1-second STOP_SEEKING timer. Repeated steps while a
                // key is held therefore end in a single seek, 1 second after the last move,
                // instead of one seek per step.
                if (fromUser) {
                    isSeeking = true;
                    handler.removeMessages(STOP_SEEKING);
                    handler.sendEmptyMessageDelayed(STOP_SEEKING, 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
                AppLog.d(TAG, "seekbarPlayerProgress : onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.d(TAG, "seekbarPlayerProgress : onStopTrackingTouch");
                if (playController != null) {
                    playController.setPosition(seekBar.getProgress() * maxProgressTime);
                }
            }
        });
        seekbarPlayerAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's max is the stream max set in initSystemAudio, so its progress is a
                // volume step. Progress set by the key receiver arrives with fromUser false and is
                // not written a second time here.
                if (fromUser) {
                    int volume = progress;
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (volume >= 0 && volume <= maxVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        });

        btnPlay.requestFocus();
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playController is assigned in startFragment. The button stays unclickable until
                // showControlPlayer makes it clickable.
                if (playController.isPlaying()) {
                    playController.pause();
                } else {
                    playController.play();
                }
            }
        });
        textTitle.setText(getArguments().getString("MOVIE_TITLE", null));

        LanguagePlayerSettingAdapter languageAdapter = new LanguagePlayerSettingAdapter();
        languageList.setAdapter(languageAdapter);
        languageList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.line_divider, R.dimen.margin_8dp));
        languageList.setLayoutManager(new LinearLayoutManager(languageList.getContext(), LinearLayoutManager.VERTICAL, false));

        btnSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingSubtitle();
            }
        });

        languageAdapter.setOnTrackItemClick(new LanguagePlayerSettingAdapter.OnTrackItemClick() {
            @Override
            public void onSubtitleItemClick(SubtitleTrack track) {
                // A track whose id is "off" is passed to the player as null. Any other track,
                // including null, is passed as it is.
                SubtitleTrack subTrack = track;
                if (track != null && "off".equals(track.getId())) {
                    subTrack = null;
                }
                playController.setSubtitleTrack(subTrack);
                hideSetting();
                btnSubtitle.requestFocus();
            }

            @Override
            public void onAudioItemClick(AudioTrack track) {
                // isChangeAudio makes the next Playing state skip the PLAY event. The spinner
                // stays visible until a Pausing, Playing or Finished state hides it.
                playController.setAudioTrack(track);
                progressBar.setVisibility(View.VISIBLE);
                isChangeAudio = true;
                hideSetting();
                btnAudio.requestFocus();
            }
        });
        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingAudio();
            }
        });
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        btnAudio.setClickable(false);
        btnSubtitle.setClickable(false);
        btnPlay.setClickable(false);

        // On ACTION_DOWN the overlay is shown if it is hidden, and the event is consumed whether
        // or not it was already visible. All other actions return false.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsumed = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (containerPlayerControl.getVisibility() != View.VISIBLE) {
                        showControlPlayer();
                    }
                    isConsumed = true;
                }

                return isConsumed;
            }
        });
    }

    @Override
    protected void startFragment(Bundle savedInstanceState) {
        try {
            playController = playerView.getPlayerController();
            playController.open(getArguments());
            playController.addPlayerListener(this);
        } catch (Exception e) {
            Log.e(TAG, "Error while opening player: " + e.getMessage(), e);
            Snackbar.make(playerView, "Error while opening player: " + e.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Runs on every onResume. It routes the hardware volume keys to the music stream, requests
     * focus, sizes the volume bar to the stream's steps and raises the volume to at least half.
     * With a max of 15, half is 7 by integer division, so a volume of 3 becomes 7 while 10 stays
     * 10.
     */
    private void initSystemAudio() {
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocus = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        seekbarPlayerAudio.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume < seekbarPlayerAudio.getMax()/2) {
            volume = seekbarPlayerAudio.getMax()/2;
        }
        seekbarPlayerAudio.setProgress(volume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Focusability is switched together with visibility so the remote's D-pad cannot land on
     * hidden controls. Focus moves to the play button every time the overlay appears.
     */
    private void showControlPlayer() {
        containerTop.setVisibility(LinearLayout.VISIBLE);
        containerPlayerControl.setVisibility(LinearLayout.VISIBLE);

        btnPlay.setClickable(true);
        btnPlay.setFocusable(true);
        btnAudio.setClickable(true);
        btnAudio.setFocusable(true);
        btnSubtitle.setClickable(true);
        btnSubtitle.setFocusable(true);

        btnPlay.requestFocus();
        seekbarPlayerProgress.setFocusable(true);
        seekbarPlayerAudio.setFocusable(true);
    }

    /**
     * Also closes the track panel but leaves isShowSetting unchanged. The HIDE handler calls this
     * only when isShowSetting is false.
     */
    private void hideControlPlayer() {
        containerTop.setVisibility(LinearLayout.GONE);
        containerPlayerControl.setVisibility(LinearLayout.GONE);
        containerSetting.setVisibility(FrameLayout.GONE);

        btnPlay.setClickable(false);
        btnPlay.setFocusable(false);
        btnAudio.setClickable(false);
        btnAudio.setFocusable(false);
        btnSubtitle.setClickable(false);
        btnSubtitle.setFocusable(false);

        seekbarPlayerProgress.setFocusable(false);
        seekbarPlayerAudio.setFocusable(false);
    }

    /**
     * Undoes showSettingSubtitle or showSettingAudio. The button that was made INVISIBLE is the
     * one that gets focus back, then both buttons are made visible and the 5-second hide timer
     * restarts. Because onStateChanged calls this on each Playing state, the overlay also hides 5
     * seconds after playback starts or resumes.
     */
    private void hideSetting() {
        isShowSetting = false;
        seekbarPlayerAudio.setEnabled(true);
        seekbarPlayerProgress.setEnabled(true);

        btnAudio.setClickable(true);
        btnSubtitle.setClickable(true);
        btnPlay.setClickable(true);
        btnAudio.setFocusable(true);
        btnSubtitle.setFocusable(true);
        btnPlay.setFocusable(true);
        seekbarPlayerProgress.setFocusable(true);
        seekbarPlayerAudio.setFocusable(true);

        if (btnSubtitle.getVisibility() == View.INVISIBLE) {
            btnSubtitle.setVisibility(View.VISIBLE);
            btnSubtitle.requestFocus();

        } else if (btnAudio.getVisibility() == View.INVISIBLE) {
            btnAudio.setVisibility(View.VISIBLE);
            btnAudio.requestFocus();
        }

        btnSubtitle.setVisibility(View.VISIBLE);
        btnAudio.setVisibility(View.VISIBLE);
        containerSetting.setVisibility(FrameLayout.GONE);

        handler.removeMessages(HIDE_CONTROL_PLAYER);
        handler.sendEmptyMessageDelayed(HIDE_CONTROL_PLAYER, 5000);
    }

    /**
     * Opens the track panel over the subtitle button. The hide timer is cancelled, and the bars
     * and other buttons are disabled so focus stays in the panel. The adapter then gets the
     * player's subtitle tracks along with the current one. INVISIBLE, unlike GONE, keeps the
     * button's place in the layout, so its getX can still position the panel.
     */
    private void showSettingSubtitle() {
        isShowSetting = true;
        handler.removeMessages(HIDE_CONTROL_PLAYER);
        languageButton.requestFocus();

        seekbarPlayerAudio.setEnabled(false);
        seekbarPlayerProgress.setEnabled(false);

        btnAudio.setVisibility(View.VISIBLE);
        btnAudio.setClickable(false);
        btnAudio.setFocusable(false);
        btnSubtitle.setVisibility(View.INVISIBLE);
        btnSubtitle.setFocusable(false);
        btnPlay.setClickable(false);
        btnPlay.setFocusable(false);
        seekbarPlayerProgress.setFocusable(false);
        seekbarPlayerAudio.setFocusable(false);

        containerLanguageSetting.setX(btnSubtitle.getX());
        containerSetting.setVisibility(FrameLayout.VISIBLE);

        languageTitleIcon.setImageResource(R.drawable.ic_subtitle);
        languageTitle.setText(R.string.subtitle);
        LanguagePlayerSettingAdapter adapter = (LanguagePlayerSettingAdapter) languageList.getAdapter();
        adapter.setSubtitleTrackList(playController.getSubtitleTracks(), playController.getSubtitleTrack());
        adapter.notifyDataSetChanged();
    }

    /**
     * Works like showSettingSubtitle, but with audio tracks, placing the panel at the audio
     * button.
     */
    private void showSettingAudio() {
        isShowSetting = true;
        handler.removeMessages(HIDE_CONTROL_PLAYER);
        languageButton.requestFocus();

        seekbarPlayerAudio.setEnabled(false);
        seekbarPlayerProgress.setEnabled(false);

        btnAudio.setVisibility(View.INVISIBLE);
        btnAudio.setFocusable(false);
        btnSubtitle.setVisibility(View.VISIBLE);
        btnSubtitle.setClickable(false);
        btnSubtitle.setFocusable(false);
        btnPlay.setClickable(false);
        btnPlay.setFocusable(false);
        seekbarPlayerProgress.setFocusable(false);
        seekbarPlayerAudio.setFocusable(false);

        containerLanguageSetting.setX(btnAudio.getX());
        containerSetting.setVisibility(FrameLayout.VISIBLE);

        languageTitleIcon.setImageResource(R.drawable.ic_audio);
        languageTitle.setText(R.string.audio);
        LanguagePlayerSettingAdapter adapter = (LanguagePlayerSettingAdapter) languageList.getAdapter();
        adapter.setAudioTrackList(playController.getAudioTracks(), playController.getAudioTrack());
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the event with the position from getPlayPositionSec. After CLOSE the token is null,
     * so calls from later state changes only log an error.
     */
    private void sendPlayEvent(EPlayEvent playEvent) {
        if (TextUtils.isEmpty(playToken)) {
            AppLog.e(TAG, "sendPlayEvent :: playToken is empty!!");
        } else {
            PrimeTimeAPI.getInstance().sendPlayEvent(playToken, playEvent, getPlayPositionSec());
            if (playEvent == EPlayEvent.CLOSE) {
                playToken = null;
            }
        }
    }

    /**
     * Returns 0 before startFragment has set a controller, or while the position is 0 or negative.
     */
    private int getPlayPositionSec() {
        if (playController != null && playController.getPosition() > 0) {
            return (int) (playController.getPosition() / 1000000);
        } else {
            return 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player view's lifecycle delegate follows the fragment: start here, resume in
        // onResume and releasePlayer(false) in onStop.
        playerView.getLifecycleDelegate().start(getActivity());
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Registered here and unregistered in onDetach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(keyCodeBroadcastReceiver, new IntentFilter(ACTION_KEYCODE_BROADCAST_RECEIVER));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // CLOSE is sent while playToken and the controller are still available, before anything is
        // torn down.
        sendPlayEvent(EPlayEvent.CLOSE);
        // Player events already posted must not reach the views once they are unbound.
        if (playController != null) {
            playController.removePlayerListener(this);
        }
        ButterKnife.unbind(this);
        // Pending messages would reach views that unbind has just set to null, so all three
        // message types are dropped.
        handler.removeMessages(SHOW_CONTROL_PLAYER);
        handler.removeMessages(HIDE_CONTROL_PLAYER);
        handler.removeMessages(STOP_SEEKING);
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(keyCodeBroadcastReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the show and hide messages a second time, covering any posted after onDestroyView.
        handler.removeMessages(SHOW_CONTROL_PLAYER);
        handler.removeMessages(HIDE_CONTROL_PLAYER);
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.getLifecycleDelegate().resume();

        initSystemAudio();
    }

    @Override
    public void onStop() {
        super.onStop();
        playerView.getLifecycleDelegate().releasePlayer(false);
    }

    @Override
    public void onPause() {
        // PAUSE is reported only if the player was playing. Focus is released through the same
        // listener that requested it, and initSystemAudio requests it again on the next resume.
        super.onPause();
        if (playController != null && playController.isPlaying()) {
            sendPlayEvent(EPlayEvent.PAUSE);
        }

        if (audioFocus == AudioManager.AUDIOFOCUS_GAIN && audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    @Override
    public void onError(@NonNull BranovexPlayerException e) {
        AppLog.e(TAG, e);
    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
        AppLog.d(TAG, "playerProgress.onStateChanged : " + state.name());
        switch (state) {
            case Idle:
                btnPlay.setImageIcon(R.drawable.ic_pause);
                break;

            case Pausing:
                sendPlayEvent(EPlayEvent.PAUSE);
                btnPlay.setImageIcon(R.drawable.ic_play_arrow);
                progressBar.setVisibility(View.GONE);
                handler.sendEmptyMessage(SHOW_CONTROL_PLAYER);
                break;

            case Playing:
                // A Playing state that follows a bar seek or a key-up seek reports SEEK. One that
                // follows only an audio change reports nothing, and any other reports PLAY.
                if (isChangeAudio || isSeeking || isBtnSeekUp) {
                    if (isSeeking || isBtnSeekUp) {
                        sendPlayEvent(EPlayEvent.SEEK);
                    }
                } else {
                    sendPlayEvent(EPlayEvent.PLAY);
                }

                progressBar.setVisibility(View.GONE);
                btnPlay.setImageIcon(R.drawable.ic_pause);
                hideSetting();
                break;

            case Buffering:
                progressBar.setVisibility(View.VISIBLE);
                break;

            case Finished:
                sendPlayEvent(EPlayEvent.STOP);
                btnPlay.setImageIcon(R.drawable.ic_play_arrow);
                progressBar.setVisibility(View.GONE);
                if(getActivity() != null){
                    getActivity().finish();
                }
                break;
        }

        // A seek or an audio change buffers before it plays again, so Buffering keeps the flags.
        if (state != PlayerController.State.Buffering) {
            isBtnSeekDown = false;
            isBtnSeekUp = false;
            isSeeking = false;
            isChangeAudio = false;
        }
    }

    @Override
    public void onSeekTo(long seekPosition) {
        AppLog.d(TAG, "onSeekTo=" + seekPosition);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelRatio) {
    }

    /**
     * Only the first non-zero end is kept, so later range changes redraw the same total. For
     * example, 3725000 gives 3725 seconds, which is 62 minutes and 5 seconds. Since 62 is over 60,
     * it shows /1:02:05 and sets isShowHR, which nothing shown here clears. A length of exactly 60
     * minutes is not over 60 and shows /60:00.
     */
    @Override
    public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {
        if (maxProgressTime == 0) {
            maxProgressTime = endTimeMs;
        }

        String timerString;

        int second = (int) (maxProgressTime/1000) % 60;
        int min = (int) ((maxProgressTime/1000) / 60);
        if(min > 60){
            isShowHR = true;

            int hour = (min/60);
            int minOfHour = (min % 60);
            timerString = hour + ":" + (minOfHour < 10 ? "0"+minOfHour : minOfHour) + ":" + (second < 10 ? "0"+second : second);
        }else{
            timerString = (min < 10 ? "0"+min : min) + ":" + (second < 10 ? "0"+second : second);
        }

        textTimeTotal.setText("/"+timerString);
    }

    @Override
    public void onPlaybackPositionChanged(long position) {
        if (maxProgressTime > 0 && !isSeeking && !isBtnSeekDown && !isBtnSeekUp && containerPlayerControl.getVisibility() == View.VISIBLE) {
            seekbarPlayerProgress.setProgress((int) (1000L * position / maxProgressTime));

            String timerString;
            int second = (int) (position/1000) % 60;
            int min = (int) ((position/1000) / 60);
            if(isShowHR){
                int hour = (min/60);
                int minOfHour = (min % 60);
                timerString = hour + ":" + (minOfHour < 10 ? "0"+minOfHour : minOfHour) + ":" + (second < 10 ? "0"+second : second);
            }else{
                timerString = (min < 10 ? "0"+min : min) + ":" + (second < 10 ? "0"+second : second);
            }

            textTimePlay.setText(timerString);
        }
    }

    @Override
    public void onDisplayChanged(DisplayInfo newDisplayInfo, boolean hasVideoFormatChanged) {

    }

    /**
     * NEXT and PREVIOUS also move the bar on key down, so one full press moves it 15 twice; on key
     * up the player seeks to the bar. Always returns false.
     */
    public boolean onKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Setting isBtnSeekUp and clearing isBtnSeekDown keeps position updates frozen
                // until the next non-Buffering state, and makes a Playing state that follows
                // report SEEK.
                isBtnSeekUp = true;
                isBtnSeekDown = false;
                seekbarPlayerProgress.setProgress(seekbarPlayerProgress.getProgress() + 15);
                playController.setPosition(seekbarPlayerProgress.getProgress() * maxProgressTime);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                isBtnSeekUp = true;
                isBtnSeekDown = false;
                seekbarPlayerProgress.setProgress(seekbarPlayerProgress.getProgress() - 15);
                playController.setPosition(seekbarPlayerProgress.getProgress() * maxProgressTime);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * While the overlay is visible, or for BACK, each key restarts the 5-second hide timer and
     * media keys act on the player. Otherwise the key only wakes the overlay and is consumed.
     * Returns true for the volume keys, for D-pad left or right while a bar has focus, for a BACK
     * that closes the track panel, and for every waking key. Media keys and a BACK with no panel
     * open return false.
     */
    public boolean onKeyDown(int keyCode) {
        boolean keyHandled = false;

        // The code is stored before the branch, and sendBroadcastSync delivers it to the receiver
        // before this method returns.
        keyCodeBroadcast.putExtra("keyCode", keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK || containerPlayerControl.getVisibility() == View.VISIBLE) {
            handler.removeMessages(HIDE_CONTROL_PLAYER);
            handler.sendEmptyMessageDelayed(HIDE_CONTROL_PLAYER, 5000);

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    playController.play();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    playController.pause();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (playController.isPlaying()) {
                        playController.pause();
                    } else {
                        playController.play();
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (playController.isPlaying()) {
                        playController.pause();
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    isBtnSeekUp = false;
                    // isBtnSeekDown freezes position updates between key down and key up, so the
                    // bar keeps the value moved here.
                    isBtnSeekDown = true;
                    seekbarPlayerProgress.setProgress(seekbarPlayerProgress.getProgress() + 15);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    isBtnSeekUp = false;
                    isBtnSeekDown = true;
                    seekbarPlayerProgress.setProgress(seekbarPlayerProgress.getProgress() - 15);
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(keyCodeBroadcast);
                    keyHandled = true;
                    break;

                case KeyEvent.KEYCODE_BACK:
                    if (containerSetting.getVisibility() == View.VISIBLE) {
                        hideSetting();
                        keyHandled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // With a bar focused, the key goes to the receiver, where no volume case
                    // matches, so it writes back the current volume. The key is reported as
                    // handled.
                    if (seekbarPlayerProgress.hasFocus() || seekbarPlayerAudio.hasFocus()) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(keyCodeBroadcast);
                        keyHandled = true;
                    }


            }

        } else {
            handler.sendEmptyMessage(SHOW_CONTROL_PLAYER);
            handler.removeMessages(HIDE_CONTROL_PLAYER);
            handler.sendEmptyMessageDelayed(HIDE_CONTROL_PLAYER, 5000);
            keyHandled = true;
        }

        return keyHandled;
    }

}
