package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal object FoundationInternals {
internal val isDebugBuild = false

/**
 * Created on first access to this object, via the default platform factory.
 */
internal val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("FL-FOUNDATION")
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
}
