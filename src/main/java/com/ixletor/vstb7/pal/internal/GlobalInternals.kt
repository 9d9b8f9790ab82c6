package com.ixletor.vstb7.pal.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * The default logger set at the package level, with default settings configured for use across
 * this library.
 */
internal val defaultLogger: Logger =
    FoundationFactory.defaultPlatformFactory()
        .loggerWith {
            // This tag marks this library's lines. The call-site prefix and the shared default
            // level apply to every default-logged session.
            tag("PAL")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }
