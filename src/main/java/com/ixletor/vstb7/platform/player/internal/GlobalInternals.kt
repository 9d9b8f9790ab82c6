/*
 * Holds module-wide shared state: one HttpClient instance and one logger that are used across the
 * player package internals.
 */
package com.ixletor.vstb7.platform.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

private const val PLATFORM_PLAYER_TAG = "PLATFORM_PLAYER"

internal val httpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()

/**
 * The logger is created on first use, tagged, with call-site prefixes and the default verbosity
 * limit.
 */
internal val defaultPlatformPlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(PLATFORM_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
