package com.branovex.android.player;

import android.support.annotation.Nullable;

/**
 * Describes the display that the video is currently routed to.
 */
public final class DisplayInfo {

    /**
     * Id of the display, {@link android.view.Display#DEFAULT_DISPLAY} for the device's own screen.
     */
    public final int displayId;
    @Nullable
    public final String name;
    /**
     * True when the video goes to another display than the device's own, e.g. HDMI, Miracast or
     * a Chromecast presentation.
     */
    public final boolean secondary;
    /**
     * True when the display is secure ({@link android.view.Display#FLAG_SECURE}).
     */
    public final boolean secure;

    public DisplayInfo(int displayId, @Nullable String name, boolean secondary, boolean secure) {
        this.displayId = displayId;
        this.name = name;
        this.secondary = secondary;
        this.secure = secure;
    }

    @Override
    public String toString() {
        return "DisplayInfo{" +
                "displayId=" + displayId +
                ", name='" + name + '\'' +
                ", secondary=" + secondary +
                ", secure=" + secure +
                '}';
    }
}
