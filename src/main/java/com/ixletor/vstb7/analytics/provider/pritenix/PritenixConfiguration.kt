package com.ixletor.vstb7.analytics.provider.pritenix

import android.content.Context
import com.ixletor.vstb7.analytics.model.AnalyticsReporter

/**
 * Configuration parameters used to initialize Pritenix analytics reporter.
 *
 * @property id is Pritenix token provided by pritenix.
 * @property url is Pritenix server url.
 * @property appContext is the Android context to be used in reporting analytics.
 * @property provider should always be [AnalyticsReporter.Provider.PRITENIX].
 */
data class PritenixConfiguration(
    val id: String,
    val url: String,
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.PRITENIX
) : AnalyticsReporter.Configuration
