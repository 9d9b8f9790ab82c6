/*
 * Builds one shared IMA_PLAYER-tagged logger for this package, with call-site prefixes and the
 * default verbosity level.
 */
package com.ixletor.vstb7.player.ima.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal const val IMA_PLAYER_TAG = "IMA_PLAYER"

internal val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    tag(IMA_PLAYER_TAG)
}
