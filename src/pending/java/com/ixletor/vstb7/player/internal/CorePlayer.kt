package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val CORE_PLAYER_TAG = "CORE_PLAYER"

/**
 * Built on first access. Kotlin's default lazy is synchronized, so only one logger is created.
 */
val defaultCorePlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CORE_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
