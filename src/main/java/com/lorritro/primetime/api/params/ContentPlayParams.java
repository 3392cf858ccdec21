/*
 * Mutable holder for a play request's content id, PIN and start position in seconds, filled and
 * read only through its setters and getters.
 */
package com.lorritro.primetime.api.params;

public class ContentPlayParams {
    private int contentId;
    private String pin;
    /**
     * Offset is in seconds, held as a long; unset fields stay at their defaults of 0, 0 and null.
     */
    private long startPositionSec;

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public long getStartPositionSec() {
        return startPositionSec;
    }

    public void setStartPositionSec(long startPositionSec) {
        this.startPositionSec = startPositionSec;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
