/*
 * Builds one file-level logger from the platform factory, tagged for ad cue points, with call-site
 * prefixes and the default verbosity cap.
 */
@file:JvmName("DefaultAdCuePointHandlerKt")

package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

val defaultLogger =
    FoundationFactory
        .defaultPlatformFactory()
        .loggerWith {
            tag("QP_AD_CUE_POINT_HANDLER")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }
