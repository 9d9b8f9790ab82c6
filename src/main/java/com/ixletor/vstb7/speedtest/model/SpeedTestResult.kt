/*
 * Carries a test's average speed, average DNS time and total duration.
 */
package com.ixletor.vstb7.speedtest.model

data class SpeedTestResult(
    val averageSpeedMbps: Double,
    val averageDnsResolutionTimeMs: Long,
    val totalTestDurationMs: Long
)
