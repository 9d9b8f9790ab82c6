package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

/**
 * The default internal Logger used by the HeartbeatManager
 * to perform any default logging if no logger has been provided by the developer.
 * @suppress
 */
@JvmSynthetic
internal val defaultLogger = FoundationFactory.defaultPlatformFactory()
        .loggerWith {
            // All log lines from this fallback logger carry this tag.
            tag("HEARTBEAT")
            prefixCallSiteInfo(true)
            // Verbosity stays at the library default; to log differently, pass your own Logger to
            // HeartbeatManagerContext.
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }

/**
 * [HttpClient] used by the HeartbeatManager
 * to perform heartbeat requests
 * @suppress
 */
@JvmSynthetic
internal val defaultHeartbeatHttpClient = FoundationFactory.defaultPlatformHttpClient()
