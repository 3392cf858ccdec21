package com.branovex.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for handling analytics.
 */
public class Analytics {
    /**
     * Connections are only ever added. Each event goes to all of them in the order they were
     * added.
     */
    private static final List<AnalyticsConnection> CONNECTIONS = new ArrayList<AnalyticsConnection>();

    private Analytics() {
    }

    public static AnalyticsEvent createEvent(String type) {
        return new AnalyticsEvent(type);
    }

    public static AnalyticsEvent createGlobalEvent(String type) {
        return new AnalyticsEvent(type, true);
    }

    public static AnalyticsEvent createGlobalEvent() {
        // Global event with no type.
        return new AnalyticsEvent(null, true);
    }

    /**
     * adds a connection to this instance of the Analytics System.
     *
     * @param connection The connection that should be added
     */
    public static void addConnection(AnalyticsConnection connection) {
        if (connection == null) {
            throw new NullPointerException("NULL connection can not be added");
        }
        CONNECTIONS.add(connection);
    }

    /**
     * Delivery is synchronous on the caller's thread. With no connections the event goes nowhere.
     */
    public static void send(final AnalyticsEvent event) {
        for (AnalyticsConnection connection : CONNECTIONS) {
            connection.send(event);
        }
    }
}
