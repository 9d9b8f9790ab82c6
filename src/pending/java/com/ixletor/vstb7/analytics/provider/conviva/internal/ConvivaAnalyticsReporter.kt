package com.ixletor.vstb7.analytics.provider.conviva.internal

/**
 * Constant for live stream type identification.
 */
private const val LIVE_STREAM_TYPE = "LIVE"

/**
 * Default increment and multiplication factor for monitoring counters in milliseconds.
 */
const val DEFAULT_COUNTER_INCREMENT_AND_MULTIPLICATION_FACTOR_MS = 1000
