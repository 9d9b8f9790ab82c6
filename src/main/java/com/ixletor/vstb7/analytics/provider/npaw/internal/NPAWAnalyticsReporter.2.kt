package com.ixletor.vstb7.analytics.provider.npaw.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * 60 × 5 × 1000 = 300,000 ms.
 */
private const val REPORT_TRIGGER_TIMEOUT_MS: Long = (60 * 5 * 1000L) // Report triggered after 5 minutes.
private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-NPAW-REPORTER"

/**
 * Built on first access, then reused; the tag and call-site prefix identify this reporter's log
 * lines.
 */
internal val defaultNPAWAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
