/*
 * Playback event kinds whose toString returns a lowercase word, so SEEK gives "seek" rather than
 * the constant name.
 */
package com.lorritro.primetime.api.data;

public enum EPlayEvent
{
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    CLOSE("close"),
    SEEK("seek");

    private String event;

    EPlayEvent(String event)
    {
        this.event = event;
    }

    @Override
    public String toString()
    {
        return this.event;
    }
}
