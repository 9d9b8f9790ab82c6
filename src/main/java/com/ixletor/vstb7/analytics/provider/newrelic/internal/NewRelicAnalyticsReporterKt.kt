/*
 * Lazily builds, on first access, the New Relic reporter's logger with a fixed tag, call-site
 * prefixing and the default verbosity ceiling.
 */
package com.ixletor.vstb7.analytics.provider.newrelic.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-NEWRELIC-REPORTER"

internal val defaultAnalyticsReporterLogger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
