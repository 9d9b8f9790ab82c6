/*
 * Lazily builds, on first access, the logger the NPAW ad-player adapter traces its fired events
 * with, using a fixed tag, call-site prefixing and the default verbosity ceiling.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_AD_PLAYER_ADAPTER_TAG = "QP-ANALYTICS-NPAW-AD-PLAYER-ADAPTER"

internal val defaultNPAWAnalyticsAdPlayerAdapterLogger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_AD_PLAYER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
