/*
 * Carries one cache row: key, stored value, save time and lifetime, both times in milliseconds.
 * isExpired treats a lifetime or save time of 0 or less as expired; otherwise the entry expires
 * once its age exceeds maxTime.
 */
package com.lorritro.primetime.helper.cash;

public class CacheValue {
    private String key;
    private String value;
    private long latestUpdate;
    private long maxTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getLatestUpdate() {
        return latestUpdate;
    }

    public void setLatestUpdate(long latestUpdate) {
        this.latestUpdate = latestUpdate;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public boolean isExpired() {
        boolean isExpired = true;
        if (getMaxTime() > 0 && getLatestUpdate() > 0) {
            long now = System.currentTimeMillis();
            long age = now - getLatestUpdate();
            // Saved 5,000 ms ago with maxTime 3,000 gives true; an age exactly equal to maxTime
            // still counts as fresh.
            isExpired = age > maxTime;
        }
        return isExpired;
    }
}
