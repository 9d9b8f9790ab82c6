/*
 * Bundles required application data with optional user, device and A/B-testing data.
 */
package com.ixletor.vstb7.analytics.model

data class CommonReportingData(
    val app: Application,
    val user: User? = null,
    val device: Device? = null,
    val abTesting: ABTesting? = null
)
