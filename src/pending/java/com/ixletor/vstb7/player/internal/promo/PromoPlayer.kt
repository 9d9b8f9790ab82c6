package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val SEEK_ADJUST_VALUE = 1000

/**
 * This top-level value is built once, when this file's class is first loaded, and then shared by
 * every user.
 */
val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory()
    .loggerWith {
        tag("FL_PROMO_PLAYER")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
