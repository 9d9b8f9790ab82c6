package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient

/**
 * Represents a configuration class for Analytics Throttler service.
 *
 * @param platformAuthorizer The authorizer of the platform
 * @param platformClient This client object represents the current device running the application
 * @param analyticsThrottlerServiceUrl The URL of the Analytics Throttler service (mandatory)
 * @param analyticsThrottlerSyncInterval Represents an interval where the plugin would sync with the service
 * @param customParameters These are custom parameters. Allows for specialization
 * @param provider Default is Conviva. Selects the analytics provider
 */
data class AnalyticsThrottlerConfiguration(// required
    val platformAuthorizer: PlatformAuthorizer,
    val platformClient: PlatformClient,
    val analyticsThrottlerServiceUrl: String,

    // optional
    val analyticsThrottlerSyncInterval: Long? = null,
    val customParameters: Map<String, Any>? = null,
    val provider : AnalyticsReporter.Provider = AnalyticsReporter.Provider.CONVIVA
)
