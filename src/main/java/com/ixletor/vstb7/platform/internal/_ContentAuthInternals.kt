/*
 * Creates package-wide singletons for the content auth service. These are a logger tagged
 * content-auth that prefixes call-site info, a plain Moshi instance, and the platform HTTP client
 * that ContentAuthorizationServiceImpl uses for all of its calls.
 */
@file:JvmName("_ContentAuthInternals")

package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.squareup.moshi.Moshi

/*
 * Shared internals of the content auth service
 */
internal val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
  prefixCallSiteInfo(true)
  maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
  tag("content-auth")
}

internal val moshi: Moshi = Moshi.Builder()
  .build()

internal val platformHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
