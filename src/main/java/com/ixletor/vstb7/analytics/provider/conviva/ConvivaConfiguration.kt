package com.ixletor.vstb7.analytics.provider.conviva

import android.content.Context
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.provider.conviva.model.ConvivaLogLevel

/**
 * Configuration data class for Conviva analytics.
 *
 * This class provides configuration options for Conviva analytics integration.
 *
 * @property customerKey The customer key for Conviva integration.
 * @property allowBackgroundDataCapture If set to false, data is captured only while the player is in
 * foreground; if set to true, data is captured both in foreground and in background.
 * @property appContext The application context required for Conviva initialization.
 * @property provider The Conviva service provider identifier.
 * @property gatewayURL Optional custom gateway URL for Conviva service.
 * @property setLogLevel Optional log level configuration for Conviva debugging.
 */
data class ConvivaConfiguration(
    val customerKey: String,
    val allowBackgroundDataCapture: Boolean = false,
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.CONVIVA,
) : AnalyticsReporter.Configuration {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it. When it
     * is non-null, initialize passes it and the log level to AnalyticsHub.initWithSettings.
     */
    var gatewayURL: String? = null
    /**
     * This only reaches the SDK when gatewayURL is set. A null value maps to LogLevel.NONE.
     */
    var setLogLevel: ConvivaLogLevel? = null
}
