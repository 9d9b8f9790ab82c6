/*
 * Builds the module's tagged logger with call-site prefixes, and the one HTTP client that both
 * stream calls share.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("STREAM-CONCURRENCY")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

internal val streamConcurrencyHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
