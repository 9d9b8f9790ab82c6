@file:JvmName("MediaTailorAdsPlayerBuilderKt")

package com.ixletor.vstb7.player.ad.mediatailor

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/** The timeout interval for [MediaTailorPlayer] related general requests */
const val DEFAULT_TIMEOUT_SECONDS: Long = 8

/** Whether to enable retrying of the failed network requests for [MediaTailorPlayer] */
const val TURN_ON_RETRY_ON_FAILURE: Boolean = true

/** The number of times to attempt for retry of the failed requests */
const val MAX_NETWORK_FAILURE_RETRY_COUNT: Int = 2

/** The base retry delay in milliseconds for the failed network requests. */
const val BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS: Long = 2000

/** The default [Logger] for usage in [MediaTailorAdsPlayerBuilder].  */
internal val defaultPlayerLogger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        // The tag and call-site prefix mark log lines from this builder and its player. Verbosity
        // is capped at the logger's default level.
        tag("QP_MEDIA_TAILOR_ADS_PLAYER")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }

/** Query key for the AWS session id */
const val AWS_SESSION_ID = "aws.sessionId"
