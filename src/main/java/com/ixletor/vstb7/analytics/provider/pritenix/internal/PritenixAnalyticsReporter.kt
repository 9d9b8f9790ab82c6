package com.ixletor.vstb7.analytics.provider.pritenix.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-PRITENIX-REPORTER"

/**
 * Built on first use and then shared; every line it logs carries call-site info.
 */
internal val defaultAnalyticsReporterLogger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
