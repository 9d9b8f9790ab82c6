package com.ixletor.vstb7.analytics.provider.newrelic

import android.content.Context
import com.ixletor.vstb7.analytics.model.AnalyticsReporter

/**
 * Configuration parameters used to configure an analytics reporter that utilizes NewRelic APIs.
 *
 * @property token is a secure authentication token to be provided by NewRelic.
 * @property newRelicEventReportingConfigs is a set of configuration parameters used for controlling event reporting.
 * @property newRelicFeatureFlag is a set of configuration attributes used for controlling features when integrating with NewRelic.
 * @property appContext is the Android context to be used in reporting analytics.
 * @property provider should always be [AnalyticsReporter.Provider.NEWRELIC].
 */
data class NewRelicConfiguration(
    val token: String,
    val primaryEventType: String,
    val newRelicFeatureFlag: NewRelicFeatureFlag = NewRelicFeatureFlag(),
    val newRelicEventReportingConfigs: NewRelicEventReportingConfigs = NewRelicEventReportingConfigs(),
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NEWRELIC
) : AnalyticsReporter.Configuration
