/*
 * Shared defaults for HTTP client setup: 30-second timeouts, retry on, two retries and a 2000 ms
 * base delay.
 */
@file:JvmName("FoundationFactoryKt")

package com.ixletor.vstb7

const val HTTP_AGENT = "http.agent"
internal const val DEFAULT_TIMEOUT_SECONDS = 30L
internal const val TURN_ON_RETRY_ON_FAILURE = true
internal const val MAX_NETWORK_FAILURE_RETRY_COUNT = 2
internal const val BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS = 2_000L
