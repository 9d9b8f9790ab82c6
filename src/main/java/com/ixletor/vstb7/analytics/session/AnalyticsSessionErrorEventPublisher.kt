package com.ixletor.vstb7.analytics.session

/**
 * Publishes generic error events.
 */
public interface AnalyticsSessionErrorEventPublisher<E, CTX> {
    /**
     * The call to add an analytics error.
     *
     * @param error - The analytics error.
     * @param value - The context of the error.
     */
    public fun addErrorEvent(error: E, value: CTX)
}
