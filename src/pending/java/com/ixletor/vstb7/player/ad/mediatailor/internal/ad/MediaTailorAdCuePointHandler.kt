package com.ixletor.vstb7.player.ad.mediatailor.internal.ad

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal val defaultLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("MEDIA_TAILOR_AD_CUE_POINT_HANDLER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
/**
 * Fractions of the ad duration, so a 30 s ad reaches the first quartile at 7.5 s.
 */
private const val AD_FIRST_QUARTILE_THRESHOLD = 0.25
private const val AD_MID_POINT_THRESHOLD = 0.5
private const val AD_THIRD_QUARTILE_THRESHOLD = 0.75
