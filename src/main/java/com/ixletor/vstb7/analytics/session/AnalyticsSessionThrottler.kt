/*
 * Declares one call that sets up reporter throttling from a configuration.
 */
package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration

/**
 * Handles analytics reporter throttling
 */
public interface AnalyticsSessionThrottler{

    /**
     * ApplicationSession acts only on Conviva reporters and schedules periodic refetches when a
     * sync interval is set.
     */
    public fun initializeAnalyticsThrottling(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration)

}
