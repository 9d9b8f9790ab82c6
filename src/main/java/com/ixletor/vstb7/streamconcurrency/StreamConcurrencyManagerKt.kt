/*
 * Defaults for StreamConcurrencyConfiguration: a 5000 ms heartbeat interval and 5 allowed
 * failures.
 */
@file:JvmName("StreamConcurrencyManagerKt")

package com.ixletor.vstb7.streamconcurrency

const val DEFAULT_STREAM_SYNC_INTERVAL_MILLIS = 5000L
const val DEFAULT_STREAM_MAX_ALLOWED_FAILURES = 5
