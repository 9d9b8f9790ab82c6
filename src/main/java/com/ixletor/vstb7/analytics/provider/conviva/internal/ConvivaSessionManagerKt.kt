@file:JvmName("ConvivaSessionManagerKt")

package com.ixletor.vstb7.analytics.provider.conviva.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Lazy-initialized default logger for analytics reporter functionality.
 *
 * Configures the logger with the analytics reporter tag and enables call-site information
 * prefixing for better debugging capabilities.
 */
internal val defaultAnalyticsReporterLogger by lazy {
    // The logger is built on first access, so FoundationFactory must be usable by the first log
    // call. The tag constant is a compile-time const, so its position below is harmless.
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Internal tag used for identifying Conviva analytics reporter logs.
 */
private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-CONVIVA-REPORTER"
