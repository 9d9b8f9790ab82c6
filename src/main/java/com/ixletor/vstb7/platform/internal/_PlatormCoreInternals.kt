/*
 * Groups platform-core helpers in one object: a logger tagged platform-core, its own reference to
 * the default platform HTTP client, -1 sentinels for unset counters and indexes, and a percentage
 * helper.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

internal object _PlatormCoreInternals {
private const val PERCENTAGE_FACTOR: Float = 100F

/**
 * Counter and Index of UNSET state
 */
internal const val COUNTER_UNSET: Long = -1L
internal const val INDEX_UNSET: Long = -1L

/**
 * Example: 5F percentOf 200 gives 5 / 100 * 200 = 10.0; any Number is widened or narrowed to Float
 * first.
 */
internal infix fun Float.percentOf(number: Number): Float = this / PERCENTAGE_FACTOR * number.toFloat()

internal val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
  prefixCallSiteInfo(true)
  maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
  tag("platform-core")
}

internal val platformHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
}
