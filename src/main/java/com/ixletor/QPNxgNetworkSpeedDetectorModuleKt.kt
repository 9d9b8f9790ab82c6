/*
 * Holds the map keys and event names that the native module and JS share. Changing any value
 * breaks JS code that uses the same string.
 */
@file:JvmName("QPNxgNetworkSpeedDetectorModuleKt")

package com.ixletor

/**
 * measureNetworkSpeed reads the URLs under these three keys. The error message below names them
 * literally, so keep both in step.
 */
const val LOW_TEST_URL = "low"
const val MEDIUM_TEST_URL = "medium"
const val HIGH_TEST_URL = "high"
const val AVERAGE_SPEED_MBPS = "averageSpeedMbps"
const val AVERAGE_DNS_RESOLUTION_TIME = "averageDnsResolutionTimeMs"
const val TOTAL_TEST_DURATION = "totalTestDurationMs"
/**
 * These keys label the payload of each progress event.
 */
const val MBPS_TEXT = "mbps"
const val ELAPSED_TIME = "elapsed"
const val NETWORK_SPEED_DETECTION_IN_PROGRESS = "networkSpeedDetectionInProgress"
const val NETWORK_SPEED_DETECTION_COMPLETE = "networkSpeedDetectionComplete"
const val NETWORK_SPEED_DETECTION_ERROR = "networkSpeedDetectionError"
const val NETWORK_SPEED_TEST_ERROR = "NetworkSpeedTestError"
const val NETWORK_SPEED_DETECTION_URL_MISSING_ERROR_CODE = 400;
const val NETWORK_SPEED_DETECTION_URL_MISSING_ERROR_MESSAGE = "Invalid or missing URLs: All quality levels ('low', 'medium', 'high') URLs must be valid."
