package com.ixletor.vstb7.analytics.model

import android.content.Context

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * An interface for providing a definition to classes responsible for reporting analytics data.
 *
 * Apps wishing to manually report analytics data to a service provider or service providers
 * should implement a class conforming to this interface.
 *
 * The main methods of the interface are:
 * * `reportEvent(String, Map, ReportingSessionType)`, which identify a named event, and optionally
 * include data to be reported with the event to a [Provider].
 *
 * * `reportMetadata(ReportingSessionType, Map)`, which identifies metadata that should be reported
 * to the [Provider].
 *
 * * `reset()`, which informs the reporter to reset all reporting data.
 */
interface AnalyticsReporter {

    /**
     * A `Configuration` describes a set of provider-dependent information required by an
     * [AnalyticsReporter] to successfully configure an integrated provider.
     */
    interface Configuration {

        /**
         * An Android [Context], commonly an [Application][android.app.Application] instance.
         */
        val appContext: Context


        /**
         * The provider which the reporter will feed analytics information to.
         *
         * See [Provider] for a list of current supported providers.
         */
        val provider: Provider

    }

    /**
     * The provider which the reporter will feed analytics information to.
     */
    @Suppress("EnumEntryName")
    enum class Provider {

        /**
         * A reporter implementation that feeds PriteNix.
         */
        PRITENIX,


        /**
         * A reporter implementation that feeds Conviva.
         */
        CONVIVA,


        /**
         * A reporter implementation that feeds NPAW.
         */
        NPAW,


        /**
         * A reporter implementation that feeds New Relic.
         */
        NEWRELIC
    }

    /**
     * The provider which the reporter will feed analytics information to.
     *
     * See [Provider] for a list of enumerations.
     */
    var provider: Provider

    /**
     * Called to indicate that the reporter should reset all reporting data.
     */
    fun reset() {}

    /**
     * This method is called when the analytics provider needs to be initialized in a fully synchronous manner.
     * It takes the following parameter:
     *
     * @param config The [Configuration] object to use for the initialization.
     *
     * @return null if successful, or the [Error] that occurred.
     *
     */
    fun initialize(config: AnalyticsReporter.Configuration): Error? {
        // The default does no setup and returns null, which means success. Every method here has a
        // no-op default, so an implementation overrides only what its provider needs.
        return null
    }

    /**
     * Initializes the analytics provider with the provided configuration. This method will not block the calling thread,
     * but the callback will be called to indicate the initialization result.
     *
     * @param config The [Configuration] object to use for the initialization.
     * @param callback A [Callback] that will be called to indicate the initialization result.
     */
    fun initializeAsync(config: Configuration, callback: Callback<Unit, Error?>) {}

    /**
     * This method identifies a named event, and optionally include data to be reported with
     * the event to a [Provider].
     *
     * @param event The event name to report.
     *
     * @param reportingData The data associated with the reporting event, as a map of [String] keys
     * and [Any] values.
     *
     * @param sessionType The sessionType to which this event pertains.
     */
    fun reportEvent(event: String,
                    reportingData: Map<String, Any?>? = null,
                    sessionType: ReportingSessionType = ReportingSessionType.APPLICATION) {}

    /**
     * This method identifies metadata that should be reported to the [Provider]. For example,
     * player metadata or user metadata.
     *
     * @param sessionType The sessionType to which this metadata pertains.
     *
     * @param metadata A Map of metadata to report to the [Provider]. Keys [String], values [String].
     */
    fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>?) {}

    /**
     * Updates the reporting data shared by all reported events.
     */
    fun updateCommonReportingData(commonData: CommonReportingData) {}

    /**
     * Updates the metadata of the given session type.
     */
    fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>) {}
}
