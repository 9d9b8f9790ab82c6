/*
 * Package-wide singletons used by FavouritesServiceImpl: one logger and one HTTP client, both
 * created once from FoundationFactory's default platform.
 */
package com.ixletor.vstb7.favourites.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
internal val favouritesHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
