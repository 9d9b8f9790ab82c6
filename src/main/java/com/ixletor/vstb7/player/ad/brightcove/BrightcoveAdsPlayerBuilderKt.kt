@file:JvmName("BrightcoveAdsPlayerBuilderKt")

package com.ixletor.vstb7.player.ad.brightcove

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * The string template used for querying the PAL Session Nonce Token in the media / VMAP url.
 */
const val PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE = "~pal-nonce~"

/**
 * The builder uses this logger for its own traces, even when buildAsync receives a different
 * logger.
 */
val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_BRIGHTCOVE_ADS_PLAYER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
