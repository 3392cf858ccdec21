// Stand-in for the ExoPlayer 1.x API: follows the device's HDMI audio plug broadcasts and reports the audio capabilities.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {

        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver;
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                AudioCapabilities newCapabilities = AudioCapabilities.getCapabilities(intent);
                if (!newCapabilities.equals(audioCapabilities)) {
                    audioCapabilities = newCapabilities;
                    AudioCapabilitiesReceiver.this.listener.onAudioCapabilitiesChanged(newCapabilities);
                }
            }
        };
    }

    /**
     * Starts following the broadcasts; returns the current capabilities (from the sticky broadcast,
     * or the default when there is none).
     */
    public AudioCapabilities register() {
        Intent stickyIntent = context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.getCapabilities(stickyIntent);
        return audioCapabilities;
    }
}
