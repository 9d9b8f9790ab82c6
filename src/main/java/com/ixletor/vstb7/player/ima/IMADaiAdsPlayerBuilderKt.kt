/*
 * Holds the package-wide logger that AdsLoaderManagerFactory and IMADaiAdsPlayerBuilder pass to
 * the AdsLoaderManager and IMADaiAdsPlayer instances they create.
 */
@file:JvmName("IMADaiAdsPlayerBuilderKt")

package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_IMA_DAI_ADS_PLAYER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
