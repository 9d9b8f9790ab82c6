package com.ixletor.vstb7.speedtest.internal

/**
 * Collection of error codes for SpeedTest operations.
 */
object SpeedTestErrorCode {
    /**
     * Error code returned when all download attempts to speed test servers fail.
     *
     * **Details:**
     * - Network connectivity issues
     * - DNS resolution failures
     * - Server unavailability
     * - Timeout conditions
     * - Invalid URLs for speed test targets
     */
    const val SPEED_TEST_SERVER_FAILURE_CODE = 0x3001
}
