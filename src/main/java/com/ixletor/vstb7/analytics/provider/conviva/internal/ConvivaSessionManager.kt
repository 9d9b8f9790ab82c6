package com.ixletor.vstb7.analytics.provider.conviva.internal

import app.analytics.AnalyticsHub
import app.analytics.LogLevel
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceRequest
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.getPlaybackSessionThresholdData
import com.ixletor.vstb7.analytics.provider.conviva.model.ConvivaLogLevel
import com.ixletor.vstb7.error.Error
import com.squareup.moshi.Moshi
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory as JsonAdapterFactory

/**
 * Internal manager class for Conviva analytics session management.
 *
 * This class handles Conviva analytics initialization, configuration, and session tracking.
 * It manages user information, playback session monitoring thresholds, and common reporting data.
 *
 */
internal object ConvivaSessionManager {
    /**
     * The user identifier for analytics tracking, can be null.
     */
    internal var userId: String? = null
    internal var vodPlaybackMonitorThreshold: Long? = null
    internal var livePlaybackMonitorThreshold: Long? = null
    /**
     * This is set by fetchThrottlerDetails. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration
    internal lateinit var convivaConfig: ConvivaConfiguration

    /**
     * A concurrent map lets updates and reads run on different threads without extra locking. It
     * rejects null keys and values.
     */
    internal val commonReportingData = ConcurrentHashMap<String, Any>()

    internal val moshi: Moshi =
        Moshi
            .Builder()
            .add(JsonAdapterFactory())
            .build()

    /**
     * Converts a [ConvivaLogLevel] to [LogLevel].
     *
     * @param level The [ConvivaLogLevel] to be converted.
     * @return A [LogLevel] corresponding to the provided [ConvivaLogLevel].
     */
    private fun setLogLevel(level: ConvivaLogLevel?): LogLevel =
        when (level) {
            ConvivaLogLevel.DEBUG -> LogLevel.DEBUG
            ConvivaLogLevel.INFO -> LogLevel.INFO
            ConvivaLogLevel.WARNING -> LogLevel.WARNING
            ConvivaLogLevel.ERROR -> LogLevel.ERROR
            ConvivaLogLevel.NONE, null -> LogLevel.NONE
        }

    /**
     * Returns null when the low 32 bits of value are all set, for example -1. Any other value is
     * returned unchanged, for example 30000 stays 30000.
     */
    private fun updatePlaybackSessionMonitoringThresholds(value: Long?): Long? {
        val result = if (value != null) value.toUInt() else null

        return if (result != null && result.toInt() == -1) {
            null
        } else {
            value
        }
    }

    /**
     * Analytics Throttler service is used for cost optimizations fetch playback session
     * thresholds based on playback type. If threshold is 0, we do not send data else send it.
     */
    internal fun fetchThrottlerDetails(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration) {
        // Stored before the request is sent, so the property is initialized even if the fetch
        // fails.
        this.analyticsThrottlerConfiguration = analyticsThrottlerConfiguration
        val throttlerServiceRequest =
            AnalyticsThrottlerServiceRequest.Builder()
                .platformClient(analyticsThrottlerConfiguration.platformClient)
                .setCustomParams(analyticsThrottlerConfiguration.customParameters)
                .build()
        getPlaybackSessionThresholdData(
            analyticsThrottlerConfiguration.analyticsThrottlerServiceUrl,
            analyticsThrottlerConfiguration.platformAuthorizer,
            throttlerServiceRequest,
        ) { response, error ->
            when (response?.qualityOfExperienceTrackingData?.enableQualityOfExperienceTracking) {
                // With tracking switched off, both thresholds become 0, so shouldEnableReporting
                // returns false for live and VOD alike.
                false -> {
                    livePlaybackMonitorThreshold = 0L
                    vodPlaybackMonitorThreshold = 0L
                }

                true -> {
                    val thresholds = response.qualityOfExperienceTrackingData?.playbackSessionMonitoringThresholds
                    if (thresholds != null) {
                        // Seconds are converted to milliseconds, so 30 becomes 30000. A missing
                        // vodThresholdSec leaves null, which counts as reporting enabled.
                        vodPlaybackMonitorThreshold =
                            thresholds.vodThresholdSec?.let { updatePlaybackSessionMonitoringThresholds(it.toLong())?.times(1000) }
                        livePlaybackMonitorThreshold =
                            thresholds.liveThresholdSec?.let { updatePlaybackSessionMonitoringThresholds(it.toLong())?.times(1000) }
                    } else {
                        // Tracking is on but no thresholds were sent, so both are cleared and
                        // reporting stays enabled.
                        livePlaybackMonitorThreshold = null
                        vodPlaybackMonitorThreshold = null
                    }
                }

                // With no response or no flag, the earlier thresholds are kept. The error block
                // below may still clear them.
                null -> {}
            }
            // This runs after the when, so any error resets both thresholds to null whatever the
            // response held.
            error?.let {
                defaultAnalyticsReporterLogger.trace {
                    "fetching conviva playback session thresholds failed with error $error"
                }
                livePlaybackMonitorThreshold = null
                vodPlaybackMonitorThreshold = null
            }
        }
    }

    /**
     * Initializes the Conviva analytics SDK with the provided configuration.
     *
     * This method extracts the Conviva configuration, sets the log level, and initializes
     * the Conviva analytics hub with the customer key and optional gateway URL.
     *
     * @param config The analytics reporter configuration containing Conviva settings.
     * @return Always null.
     */
    fun initialize(config: AnalyticsReporter.Configuration): Error? {
        // Any other Configuration type throws ClassCastException here. The config is stored before
        // the SDK is initialized.
        convivaConfig = config as ConvivaConfiguration
        // A settings map is built only when a gateway URL is given. Without one, the SDK starts
        // with defaults and setLogLevel is ignored.
        convivaConfig.gatewayURL?.let {
            val sslDict: MutableMap<String, Any> = HashMap()
            sslDict["gatewayUrl"] = it
            sslDict["logLevel"] = setLogLevel(convivaConfig.setLogLevel)
            AnalyticsHub.initWithSettings(convivaConfig.appContext, convivaConfig.customerKey, sslDict)
        } ?: run {
            AnalyticsHub.init(convivaConfig.appContext, convivaConfig.customerKey)
        }
        return null
    }

    /**
     * Updates common reporting data for analytics tracking.
     *
     * This method merges the provided common reporting data into the internal
     * [commonReportingData] map, including app data and optional device/user information.
     *
     * @param commonData The common reporting data to be added to the session manager.
     */
    fun updateCommonReportingData(commonData: CommonReportingData) {
        // Order matters: app, then device, then user. A later putAll overwrites earlier values
        // under the same key, and entries from earlier calls are never removed.
        this.commonReportingData.putAll(commonData.app.data)
        commonData.device?.let {
            this.commonReportingData.putAll(it.data)
        } ?: run {
            // This default is added only when device data is absent. It does not replace a
            // platform_type left by an earlier call.
            this.commonReportingData.put("platform_type", PlatformType.APP)
        }
        commonData.user?.let {
            this.commonReportingData.putAll(it.data)
        } ?: run {
            // This default is added only without user data. An existing user_type from a previous
            // call remains in the map.
            this.commonReportingData.put("user_type", UserType.ANONYMOUS)
        }
    }
}
