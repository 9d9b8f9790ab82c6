/*
 * Defines timeout defaults and a shared logger for server-sent events, tagged, prefixing call-site
 * info and capped at the default verbosity level.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10L
private const val DEFAULT_READ_TIMEOUT_MINUTES = 120L

val defaultLogger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("SERVER_SENT_EVENTS")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
