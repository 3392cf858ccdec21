package com.branovex.analytics;

/**
 * Called by Analytics.send once for each event, on the thread that sent it.
 */
public interface AnalyticsConnection {
    /**
     * Call for the implementation to send the event, all metrics and attributes
     * @param event the event that should be sent
     */
    void send(AnalyticsEvent event);
}
