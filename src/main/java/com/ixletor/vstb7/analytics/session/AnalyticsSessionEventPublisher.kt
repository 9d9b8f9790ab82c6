package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.error.Error

/**
 * Publishes generic events.
 */
public interface AnalyticsSessionEventPublisher {
    /**
     * The call to send an analytics event.
     *
     * @param event - The analytics event
     */
    public fun addEvent(event: CustomEvent): Error?
}
