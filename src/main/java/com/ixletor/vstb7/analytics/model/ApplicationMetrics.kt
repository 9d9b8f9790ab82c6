/*
 * Reports application startup time, in milliseconds, as a single analytics field. When
 * startUpTimeMs is null the data map stays empty, so no key appears at all.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application Metrics Model
 */
data class ApplicationMetrics(
    val startUpTimeMs: Long? = null
): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()
    init {
        if(startUpTimeMs != null) data[APP_STARTUP_TIME] = startUpTimeMs
    }

    /**
     * Constants
     */
    companion object ApplicationMetricsDataKey {
        const val APP_STARTUP_TIME = "app_startup_time"
        const val TIME_TO_APP_START = "time_to_app_start"
    }

}
