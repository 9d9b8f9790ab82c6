package com.ixletor.vstb7.analytics.provider.newrelic

import kotlin.to as pairTo
import com.newrelic.agent.android.FeatureFlag as Feature

/**
 * Data class to enable multiple NewRelic features
 *
 * @property analyticsEventReporting            agent reporting of analytics events
 * @property appStartUpMetricsReporting         agent reporting of application start up metrics
 * @property backgroundReporting                agent reporting of application metrics while application is running in background
 * @property crashReporting                     agent reporting of application crashed events
 * @property handledExceptionReporting          agent reporting of application exceptions
 * @property nativeReporting                    agent reporting of native application crashes
 * @property distributedTracingReporting        agent reporting of distributed traces
 * @property eventPersistence                   agent persistence of events on device
 * @property fedRampReporting                   agent operating per FedRamp compliance
 * @property interactionTracing                 agent reporting of user interaction events
 * @property defaultInteractionsReporting       agent reporting of default user interactions
 * @property logReporting                       agent reporting of analytics logs
 * @property networkRequestsReporting           agent reporting of requests against network
 * @property networkErrorRequestsReporting      agent reporting of network request errors
 * @property httpResponseBodyCapture            agent capture of HTTP response body
 * @property offlineStorage                     agent storage of events while offline
 */
data class NewRelicFeatureFlag(
    val analyticsEventReporting: Boolean = true,
    val appStartUpMetricsReporting: Boolean = true,
    val backgroundReporting: Boolean = false,
    val crashReporting: Boolean = false,
    val handledExceptionReporting: Boolean = false,
    val nativeReporting: Boolean = false,
    val distributedTracingReporting: Boolean = false,
    val eventPersistence: Boolean = false,
    val fedRampReporting: Boolean = false,
    val interactionTracing: Boolean = false,
    val defaultInteractionsReporting: Boolean = false,
    val logReporting: Boolean = false,
    val networkRequestsReporting: Boolean = false,
    val networkErrorRequestsReporting: Boolean = false,
    val httpResponseBodyCapture: Boolean = false,
    val offlineStorage: Boolean = true
) {
    /**
     * Rebuilt on every read because the getter has no backing field, so callers that read it
     * repeatedly get a new map each time; cache the result if that matters. Every Feature listed
     * gets an entry whatever its value, so false means explicitly disabled rather than absent.
     * With all defaults, only AnalyticsEvents, AppStartMetrics and OfflineStorage map to true. A
     * new flag property must also be added here, or it never reaches the map. Each Feature key
     * must appear once, because with a repeated key mapOf keeps only the last value.
     */
    val featureFlagMap:Map<Feature, Boolean>
        get() = mapOf(
            Feature.AnalyticsEvents pairTo analyticsEventReporting,
            Feature.AppStartMetrics pairTo appStartUpMetricsReporting,
            Feature.BackgroundReporting pairTo backgroundReporting,
            Feature.CrashReporting pairTo crashReporting,
            Feature.HandledExceptions pairTo handledExceptionReporting,
            Feature.NativeReporting pairTo nativeReporting,
            Feature.DistributedTracing pairTo distributedTracingReporting,
            Feature.EventPersistence pairTo eventPersistence,
            Feature.FedRampEnabled pairTo fedRampReporting,
            Feature.InteractionTracing pairTo interactionTracing,
            Feature.DefaultInteractions pairTo defaultInteractionsReporting,
            Feature.LogReporting pairTo logReporting,
            Feature.NetworkRequests pairTo networkRequestsReporting,
            Feature.NetworkErrorRequests pairTo networkErrorRequestsReporting,
            Feature.HttpResponseBodyCapture pairTo httpResponseBodyCapture,
            Feature.OfflineStorage pairTo offlineStorage,
        )
}
