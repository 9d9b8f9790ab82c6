/*
 * Provides the cast logging tag and a shared logger, built from the default platform factory on
 * first access.
 */
@file:JvmName("CastManagerKt")

package com.ixletor.vstb7.cast

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

public const val CAST_TAG = "FL_CAST"

public val defaultCastLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CAST_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
