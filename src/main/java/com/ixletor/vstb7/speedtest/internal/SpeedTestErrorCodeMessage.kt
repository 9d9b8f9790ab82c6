package com.ixletor.vstb7.speedtest.internal

/**
 * Collection of error messages for SpeedTest operations.
 */
object SpeedTestErrorCodeMessage {
    /**
     * Error message returned when all download attempts to speed test servers fail.
     *
     * **Details:**
     * - Network connectivity issues
     * - DNS resolution failures
     * - Server unavailability
     * - Timeout conditions
     * - Invalid URLs for speed test targets
     */
    const val SPEED_TEST_SERVER_FAILURE_MSG = "All download attempts failed."
}
