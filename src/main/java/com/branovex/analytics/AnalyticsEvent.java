package com.branovex.analytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event is sent to a implementor of {@link com.branovex.analytics.AnalyticsConnection}
 * <p>
 * An Event may offer key value pairs for metrics and attributes. They could be reported to an
 * analytics system.
 * </p>
 */
public class AnalyticsEvent {
    /**
     * May be null, as for Analytics.createGlobalEvent().
     */
    private final String type;
    private final boolean global;
    /**
     * HashMap keys are unique, so adding the same key twice keeps only the last value.
     */
    private Map<String, Double> metrics;
    private Map<String, String> attributes;

    /**
     * Creates a analytics event.
     *
     * @param type type of this event
     */
    public AnalyticsEvent(String type) {
        this(type, false);
    }

    /**
     * Creates an analytics event.
     *
     * @param type   type of this event
     * @param global If this even should be treated as global
     * @see #isGlobal()
     */
    public AnalyticsEvent(String type, boolean global) {
        this.type = type;
        this.global = global;
        // Both maps start empty, so the getters never return null.
        this.metrics = new HashMap<String, Double>();
        this.attributes = new HashMap<String, String>();
    }

    /**
     * Add a double metric
     *
     * @param key   key of the metric
     * @param value value of the metric
     * @return this instance
     */
    public AnalyticsEvent withMetric(String key, double value) {
        // A repeated key replaces the earlier value.
        metrics.put(key, value);
        return this;
    }

    /**
     * Adds a string attribute
     *
     * @param key   key of the attribute
     * @param value value of the attribute
     * @return this instance
     */
    public AnalyticsEvent withAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public String getType() {
        return type;
    }

    public Map<String, Double> getMetrics() {
        // Read-only view, but live: later withMetric calls show up in a map that was already
        // returned.
        return Collections.unmodifiableMap(metrics);
    }

    public Map<String, String> getAttributes() {
        // Read-only view, but live: later withAttribute calls show up in a map that was already
        // returned.
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * If this even are tracked as a global event
     * @return if the event is a global event
     */
    public boolean isGlobal() {
        return global;
    }
}
