package com.ixletor.vstb7.player.triton.model

/**
 * Represents the default number of sideband metadata connection retries.
 */
internal const val DEFAULT_SIDEBAND_METADATA_CONNECTION_RETRIES = 3

/**
 * Represents the default number of milliseconds with which to multiply the number of retry attempts.
 */
internal const val DEFAULT_SIDEBAND_METADATA_CONNECTION_RETRY_DELAY_FACTOR_MS = 1000L

/**
 * Represents the query parameter template for the sideband metadata session ID in a URL.
 */
internal const val SIDEBAND_METADATA_SESSION_ID_URL_QUERY_PARAM_TEMPLATE = "~sbmid~"
