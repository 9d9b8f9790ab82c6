package com.ixletor.vstb7.analytics.provider.newrelic

/**
 * Configuration parameters for controlling the reporting of some of NewRelic behaviors.
 *
 * @property progressReportingIntervalMs controls progress events intervals.
 * @property downloadProgressReportingIntervalMs controls download progress events intervals.
 */
data class NewRelicEventReportingConfigs (
    val progressReportingIntervalMs: Long = 60000,
    val downloadProgressReportingIntervalMs: Long = 60000
)
