/*
 * Carries the NPAW account code and application context as an analytics reporter configuration
 * whose provider defaults to NPAW.
 */
package com.ixletor.vstb7.analytics.provider.npaw

import android.content.Context

import com.ixletor.vstb7.analytics.model.AnalyticsReporter

data class NPAWConfiguration(
    val accountCode: String,
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NPAW
) : AnalyticsReporter.Configuration
