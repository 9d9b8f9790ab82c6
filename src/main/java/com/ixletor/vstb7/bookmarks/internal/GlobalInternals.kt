/*
 * Creates, once per process, the logger and the HTTP client that BookmarksServiceImpl shares for
 * every warning and every request, both taken from FoundationFactory's platform defaults.
 */
package com.ixletor.vstb7.bookmarks.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

@JvmSynthetic
internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("BOOKMARKS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

@JvmSynthetic
internal val bookmarkHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
