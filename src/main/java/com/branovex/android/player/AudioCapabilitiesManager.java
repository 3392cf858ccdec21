/*
 * Keeps one process-wide record of the device's audio output capabilities. The first getInstance
 * call builds it and registers an ExoPlayer receiver, which gives the starting value and then
 * replaces it on each change callback.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;

public class AudioCapabilitiesManager implements AudioCapabilitiesReceiver.Listener
{
    private static AudioCapabilitiesManager instance = null;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private AudioCapabilities audioCapabilities;

    public static AudioCapabilitiesManager getInstance(final Context context)
    {
        // Only the first caller's context is used; once the instance exists, later contexts are
        // ignored.
        if(instance == null)
        {
            instance = new AudioCapabilitiesManager(context);
        }
        return instance;
    }

    private AudioCapabilitiesManager(final Context context)
    {
        // A null context falls back to the SDK's stored context, and the receiver always gets the
        // application context of whichever one is chosen.
        final Context ctx = (context == null) ? PlayerSDK.getContext() : context;
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(ctx.getApplicationContext(), this);
        // register() supplies the current capabilities right away, so getAudioCapabilities has a
        // value before any change callback arrives.
        audioCapabilities = audioCapabilitiesReceiver.register();
    }

    public AudioCapabilities getAudioCapabilities()
    {
        return audioCapabilities;
    }

    @Override
    public void onAudioCapabilitiesChanged(final AudioCapabilities audioCapabilities)
    {
        this.audioCapabilities = audioCapabilities;
    }
}
