/*
 * Holds one transfer's URL, byte count, elapsed milliseconds and speed in Mbps.
 */
package com.ixletor.vstb7.speedtest.internal.model

import java.net.URL

internal data class TransferStats(
    val url: URL,
    val bytes: Long,
    val durationMs: Long,
    val speedMbps: Double
)
