package com.ixletor.vstb7.analytics.session.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.config.CustomEventHandler
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationError
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.QP_ANALYTICS_EVENTS
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.analytics.provider.conviva.internal.PeriodicThrottleFetcher
import com.ixletor.vstb7.analytics.provider.pritenix.internal.PritenixAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.analytics.provider.npaw.internal.NPAWAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsConnectionStateListener
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSessionErrorEventPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionEventPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionMetadataPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionThrottler
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.analytics.session.download.internal.DownloadSessionsManager
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.analytics.session.user.UserSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import kotlinx.coroutines.launch

/**
 * Name of the periodic throttle fetcher.
 */
internal const val PERIODIC_THROTTLE_FETCHER = "periodic_throttle_fetcher"

/**
 * Top level application session class that corresponds to the lifetime of the App.
 *
 * Enables Pritenix, Conviva, NewRelic and NPAW analytics reporting based on the [AnalyticsReporter.Configuration] supplied.
 * Provides methods to report app level events and errors
 *
 * ## Sub-session Management
 *
 * [ApplicationSession] can be used to directly manage the following sub-sessions
 *  - User session using [createUserSession]
 *  - Playback session using [createPlaybackSession]
 *  - Offline/Download session using [createDownloadSession]
 *
 */
class ApplicationSession private constructor(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<AnalyticsReporter.Configuration>,
    override var state: AnalyticsSession.State,
    private val sessionActivationStateListener: AnalyticsConnectionStateListener,
    private val commonReportingData: CommonReportingData,
    override var logger: Logger,
    private val customEventsConfigEndpoint: String? = null,
) : AnalyticsSession<ApplicationMetrics, Error>,
    AnalyticsSessionMetadataPublisher,
    AnalyticsSessionEventPublisher,
    AnalyticsSessionErrorEventPublisher<Error, Unit>,
    AnalyticsSessionThrottler {

    companion object {
        private const val ANALYTICS_SESSION_TAG = "QP-ANALYTICS"

        /**
         * Set once by the constructor's init block, so every later createInstance call sees it as
         * initialized.
         */
        private lateinit var instance: ApplicationSession

        /**
         * Built on first use, only when a caller relies on the default logger argument.
         */
        private val defaultAnalyticsSessionLogger by lazy {
            FoundationFactory.defaultPlatformFactory().loggerWith {
                tag(ANALYTICS_SESSION_TAG)
                prefixCallSiteInfo(true)
                maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
            }
        }

        /**
         * Static factory method for creating the instance of [ApplicationSession]
         *
         * @param config            [AnalyticsReporter.Configuration] used for configuring / initializing the [AnalyticsReporter]
         * @param activationStateListener  [AnalyticsConnectionStateListener] to receive session status callbacks
         * @param commonReportingData [CommonReportingData] containing common reporting data for the session
         * @param logger            (Optional) 3rd-party logging framework wrapper for extended logging across app
         * @param customEventsConfigEndpoint (Optional) URL of the config server which contains the list of custom events to be reported to different analytics systems
         */
        fun createInstance(
            config: AnalyticsReporter.Configuration,
            activationStateListener: AnalyticsConnectionStateListener,
            commonReportingData: CommonReportingData,
            logger: Logger? = defaultAnalyticsSessionLogger,
            customEventsConfigEndpoint: String? = null,
        ) {
            // A single configuration is wrapped in a list so both overloads share the same
            // one-time creation path.
            createInstance(
                listOf(config),
                activationStateListener,
                commonReportingData,
                logger,
                customEventsConfigEndpoint,
            )
        }

        /**
         * Static factory method for creating the instance of [ApplicationSession]
         *
         * @param configs           List of [AnalyticsReporter.Configuration] used for configuring / initializing the [AnalyticsReporter]
         * @param activationStateListener  [AnalyticsConnectionStateListener] to receive session status callbacks
         * @param commonReportingData [CommonReportingData] containing common reporting data for the session
         * @param logger            (Optional) 3rd-party logging framework wrapper for extended logging across app
         * @param customEventsConfigEndpoint (Optional) URL of the config server which contains the list of custom events to be reported to different analytics systems
         */
        fun createInstance(
            configs: List<AnalyticsReporter.Configuration>,
            activationStateListener: AnalyticsConnectionStateListener,
            commonReportingData: CommonReportingData,
            logger: Logger? = this.defaultAnalyticsSessionLogger,
            customEventsConfigEndpoint: String? = null,
        ) {
            // Only the first call creates the session. Later calls are ignored, including their
            // configs, listener and logger.
            if (!::instance.isInitialized) {
                // The constructor stores itself as the instance
                ApplicationSession(
                    false,
                    configs,
                    AnalyticsSession.State.STOPPED,
                    activationStateListener,
                    commonReportingData,
                    logger ?: defaultAnalyticsSessionLogger,
                    customEventsConfigEndpoint,
                )
            }
        }

        /**
         * Returns the instance of [ApplicationSession]. Use ApplicationSession.getInstance().setLogger to change logging library
         */
        fun getInstance(): ApplicationSession {
            // Throws UninitializedPropertyAccessException if createInstance has not been called
            // yet.
            return instance
        }
    }

    // Application context of the last configuration, used to schedule the periodic throttle fetch
    private lateinit var appContext: Context

    /**
     * Kept so the anonymous callback registered with AppProcessLifecycleObserver stays referenced
     * by this session.
     */
    private var appLifecycleEventCallback: AppLifecycleEventCallback? = null
    /**
     * One count per configuration, so a duplicated provider is counted twice. With an empty
     * configs list it starts at zero and is never decremented, so the activation listener is never
     * called.
     */
    private var numberOfPendingActivations = 0

    /**
     * Delegates.observable runs this block on every assignment, not only on changes. The block is
     * reached only when the last pending activation completes.
     */
    private var isActivationCompleted: Boolean by Delegates.observable(false) { _, _, _ ->
        if (this.analyticsReporters.isEmpty()) {
            activationFailureResults.values.forEach { activationError ->
                sessionActivationStateListener.onFailure(activationError)
            }
        } else {
            analyticsReporters.forEach {
                if (it.provider == AnalyticsReporter.Provider.CONVIVA) {
                    // Conviva common data goes through ConvivaSessionManager, not through the
                    // reporter instance.
                    ConvivaSessionManager.updateCommonReportingData(commonReportingData)
                } else {
                    it.updateCommonReportingData(commonReportingData)
                }
            }
            // Every start, stop, metadata and event call is a no-op until this flag is set.
            isAnalyticsSystemConnected = true
            sessionActivationStateListener.onSuccess()
        }
    }

    /**
     * Keyed by provider, so a second failure for the same provider overwrites the first error.
     */
    private val activationFailureResults = mutableMapOf<AnalyticsReporter.Provider, Error>()
    internal var analyticsReporters: MutableList<AnalyticsReporter> = mutableListOf()

    /**
     * Property initializers above run before this block, so the map and reporter list already
     * exist when activation starts.
     */
    init {
        numberOfPendingActivations = configs.size
        // Assigned before activation so listener callbacks fired synchronously from
        // handleAnalyticsActivation can call getInstance().
        instance = this
        // Device capability detection runs in the classifier's coroutine scope, so construction
        // does not wait on it.
        DevicePerformanceClassifier.classifierScope.launch {
            DevicePerformanceClassifier.getDeviceCapabilities()
        }
        // Synchronous providers (Conviva, NPAW, NewRelic) complete during this call. If no
        // Pritenix config is present, the listener fires before createInstance returns.
        handleAnalyticsActivation()
    }

    private fun completeSessionActivation(
        analyticsProvider: AnalyticsReporter.Provider,
        error: Error? = null,
    ) {

        logger.info { "completeSessionActivation for analyticsProvider: $analyticsProvider" }

        if (error != null) {
            // The matches are collected first and removed afterwards, because removing from
            // analyticsReporters inside its own forEach would throw
            // ConcurrentModificationException.
            val failedProviderReporters = mutableListOf<AnalyticsReporter>()

            // Every reporter of the failed provider is removed, including one added by an earlier
            // config of the same provider.
            analyticsReporters.forEach { reporter ->
                if (reporter.provider == analyticsProvider) {
                    failedProviderReporters.add(reporter)
                }
            }

            failedProviderReporters.forEach { reporter ->
                analyticsReporters.remove(reporter)
            }

            activationFailureResults[analyticsProvider] = error
        }

        // Called exactly once per config on both the success and failure paths. Otherwise the
        // count never reaches zero and activation never completes.
        --numberOfPendingActivations
        if (numberOfPendingActivations == 0) isActivationCompleted = true
    }

    private fun handleAnalyticsActivation() {

        val applicationStateChangeReporters = mutableListOf<AnalyticsReporter>()

        // Reporters that should receive background and foreground events are gathered here and
        // shared with the lifecycle callback.
        configs.forEach { config ->

            // Latest / End appContext would be used for configurations
            appContext = config.appContext

            when (config.provider) {
                AnalyticsReporter.Provider.PRITENIX -> {
                    handlePritenixAnalyticsActivation(config, applicationStateChangeReporters)
                }

                AnalyticsReporter.Provider.CONVIVA -> {
                    handleConvivaAnalyticsActivation(config, applicationStateChangeReporters)
                }

                AnalyticsReporter.Provider.NEWRELIC -> {
                    handleNewRelicAnalyticsActivation(config, applicationStateChangeReporters)
                }

                AnalyticsReporter.Provider.NPAW -> {
                    handleNPAWAnalyticsActivation(config, applicationStateChangeReporters)
                }
            }
        }

        // The same mutable list is captured by the callback, so reporters added later by
        // Pritenix's async completion are still notified.
        handleApplicationStateChange(applicationStateChangeReporters)
    }

    private fun handleApplicationStateChange(applicationStateChangeReporters: List<AnalyticsReporter>) {
        // Lifecycle events are dropped, not queued, while isAnalyticsSystemConnected is false.
        appLifecycleEventCallback = object : AppLifecycleEventCallback {

            override fun onAppBackground() {

                logger.info { "OnAppBackground" }

                if (isAnalyticsSystemConnected) {
                    val event = ApplicationEvent.APP_BACKGROUND.event
                    logger.debug { "Event: $event" }
                    applicationStateChangeReporters.forEach {
                        it.reportEvent(event)
                    }
                }
            }

            override fun onAppForeground() {

                logger.info { "OnAppForeground" }

                if (isAnalyticsSystemConnected) {
                    val event = ApplicationEvent.APP_FOREGROUND.event
                    logger.debug { "Event: $event" }
                    applicationStateChangeReporters.forEach {
                        it.reportEvent(event)
                    }
                }
            }
        }

        // The callback is registered even when every provider fails activation.
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback!!)
    }

    private fun handleConvivaAnalyticsActivation(
        config: AnalyticsReporter.Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>,
    ) {
        // A new instance is created per Conviva config, unlike the other providers, which use a
        // shared object.
        val convivaAnalyticsReporter = ConvivaAnalyticsReporter()
        // The reporter is added before initialization so a failure can remove it through
        // completeSessionActivation.
        analyticsReporters.add(convivaAnalyticsReporter)

        // Throws ClassCastException if a config reports CONVIVA but is not a ConvivaConfiguration.
        val convivaConfig = config as ConvivaConfiguration
        // With an empty key, Conviva is never initialized and activation fails with the error
        // below.
        if (convivaConfig.customerKey.isNotEmpty()) {
            // Initializing Conviva Synchronously
            val error = ConvivaSessionManager.initialize(convivaConfig)
            completeSessionActivation(
                analyticsProvider = AnalyticsReporter.Provider.CONVIVA,
                error = error
            )
            if (error == null) applicationStateChangeReporters.add(convivaAnalyticsReporter)
        } else {
            val customerKeyError = Error.create(
                errorCode = 16779270,
                errorMessage = "Customer key provided is empty. Please provide valid customer key."
            )

            completeSessionActivation(
                analyticsProvider = AnalyticsReporter.Provider.CONVIVA, error = customerKeyError
            )
        }

        logger.info { "CONVIVA Analytics Reporter initialization completed." }
    }

    private fun handlePritenixAnalyticsActivation(
        config: AnalyticsReporter.Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>,
    ) {
        // This is a shared object, so duplicate Pritenix configs add the same reporter instance
        // more than once.
        val pritenixAnalyticsReporter = PritenixAnalyticsReporter
        analyticsReporters.add(pritenixAnalyticsReporter)

        // Initializing Pritenix Asynchronously
        pritenixAnalyticsReporter.initializeAsync(config) { _, pritenixError ->
            if (pritenixError != null) {
                logger.debug { pritenixError.getErrorMessage() }
                completeSessionActivation(
                    analyticsProvider = AnalyticsReporter.Provider.PRITENIX,
                    error = pritenixError
                )
            } else {
                customEventsConfigEndpoint?.let {
                    // Activation completes whether or not the fetch returns an error. The result
                    // only decides whether app state events go to Pritenix.
                    CustomEventHandler.fetchCustomEventsConfig(customEventsConfigEndpoint) { events, cpError ->
                        completeSessionActivation(AnalyticsReporter.Provider.PRITENIX)
                        // Once the custom events config has been fetched, the reporter gets
                        // background and foreground events only if that event pair is not
                        // blacklisted.
                        if (!CustomEventHandler.isAppStateChangeEventsPairBlackListed()) {
                            applicationStateChangeReporters.add(pritenixAnalyticsReporter)
                        }
                    }
                } ?: run {
                    completeSessionActivation(AnalyticsReporter.Provider.PRITENIX)
                    applicationStateChangeReporters.add(pritenixAnalyticsReporter)
                }
            }
        }

        logger.info { "PRITENIX Analytics Reporter initialization completed." }
    }

    private fun handleNPAWAnalyticsActivation(
        config: AnalyticsReporter.Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>,
    ) {
        val npawAnalyticsReporter = NPAWAnalyticsReporter
        analyticsReporters.add(npawAnalyticsReporter)

        // Throws ClassCastException if a config reports NPAW but is not an NPAWConfiguration.
        val npawConfig = config as NPAWConfiguration
        // With an empty account code, NPAW is never initialized and activation fails with the
        // error below.
        if (npawConfig.accountCode.isNotEmpty()) {
            // Initializing NPAW Synchronously
            val npawError = npawAnalyticsReporter.initialize(npawConfig)
            completeSessionActivation(
                analyticsProvider = AnalyticsReporter.Provider.NPAW,
                error = npawError
            )
            if (npawError == null) applicationStateChangeReporters.add(npawAnalyticsReporter)
        } else {
            val accountCodeError = Error.create(
                errorCode = 16779275,
                errorMessage = "Account code provided is empty. Please provide valid customer account code."
            )

            completeSessionActivation(
                analyticsProvider = AnalyticsReporter.Provider.NPAW, error = accountCodeError
            )
        }

        logger.info { "NPAW Analytics Reporter initialization completed." }
    }

    private fun handleNewRelicAnalyticsActivation(
        config: AnalyticsReporter.Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>,
    ) {
        val newRelicAnalyticsReporter = NewRelicAnalyticsReporter
        analyticsReporters.add(newRelicAnalyticsReporter)
        val error = newRelicAnalyticsReporter.initialize(config)
        completeSessionActivation(
            analyticsProvider = AnalyticsReporter.Provider.NEWRELIC,
            error = error
        )
        if (error == null) applicationStateChangeReporters.add(newRelicAnalyticsReporter)

        logger.info { "NEWRELIC Analytics Reporter initialization completed." }
    }

    /**
     * This only logs a warning. Sub-sessions are still created when the session is not started.
     */
    private fun isAnalyticsSessionStarted() {
        if (state != AnalyticsSession.State.STARTED) {
            logger.warn { "The Analytics Session might not be started because of following reasons 1. The connectivity to Analytics backend system is not established yet. 2. ApplicationSession.start(value: ApplicationMetrics) is not called yet." }
        }
    }

    // #####################################################
    // Analytics Session Management
    // #####################################################

    /**
     * Starts the application session
     */
    override fun start(value: ApplicationMetrics) {
        // Calling start before activation completes does nothing: the state stays STOPPED and
        // APP_START is never sent, so later stop, metadata and event calls are also no-ops.
        if (isAnalyticsSystemConnected) {
            state = AnalyticsSession.State.STARTED

            val event = ApplicationEvent.APP_START.event
            logger.debug { "Event: $event" }

            analyticsReporters.forEach {
                it.reportEvent(event, value.data)
            }
        }
    }

    /**
     * Creates a UserSession instance, using the same analytics configuration of the ApplicationSession.
     */
    fun createUserSession(): UserSession {
        isAnalyticsSessionStarted()
        // Sub-sessions receive the current connection flag as a value, so one created before
        // activation completes stays disconnected.
        return UserSession(
            isAnalyticsSystemConnected = isAnalyticsSystemConnected,
            configs = configs,
            state = AnalyticsSession.State.STOPPED,
            logger = logger,
        )
    }

    /**
     * Creates a PlaybackSession instance, using the same analytics configuration of the ApplicationSession.
     */
    fun createPlaybackSession(): PlaybackSession {
        isAnalyticsSessionStarted()
        return PlaybackSession(
            isAnalyticsSystemConnected = isAnalyticsSystemConnected,
            configs = configs,
            state = AnalyticsSession.State.STOPPED,
            logger = logger,
        )
    }

    /**
     * Creates a DownloadSession instance through the [DownloadSessionsManager].
     */
    fun createDownloadSession(contentUrl: String? = null): DownloadSession {
        isAnalyticsSessionStarted()
        return DownloadSessionsManager.newDownloadSession(
            contentUrl
        )
    }

    /**
     * Initializes the analytics throttling using the configuration specified in [analyticsThrottlerConfiguration]
     *
     * @param analyticsThrottlerConfiguration The [AnalyticsThrottlerConfiguration] to be used for the analytics throttling
     */
    override fun initializeAnalyticsThrottling(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration) {
        // Throttling applies only to Conviva reporters. The provider check is paired with a type
        // check so the reporter can be treated as ConvivaAnalyticsReporter.
        analyticsReporters.forEach { reporter ->
            if (reporter.provider == AnalyticsReporter.Provider.CONVIVA) {
                if (reporter is ConvivaAnalyticsReporter) {
                    // Throttler details are fetched once immediately. The periodic work below only
                    // covers later refreshes.
                    ConvivaSessionManager.fetchThrottlerDetails(analyticsThrottlerConfiguration)
                    val refreshIntervalInMinutes =
                        analyticsThrottlerConfiguration.analyticsThrottlerSyncInterval

                    // A null sync interval schedules no periodic refresh. WorkManager raises
                    // intervals below 15 minutes to 15 minutes.
                    refreshIntervalInMinutes?.let { refreshIntervalInMinutes ->
                        val periodicWorkRequest = PeriodicWorkRequest.Builder(
                            PeriodicThrottleFetcher::class.java,
                            refreshIntervalInMinutes.toLong(),
                            TimeUnit.MINUTES
                        ).setConstraints(
                            Constraints.Builder()
                                .setRequiresCharging(false)
                                .setRequiresDeviceIdle(false)
                                .build()
                        ).build()
                        // Uses the KEEP policy, so if work with this unique name already exists, a
                        // new interval is ignored until that work is cancelled.
                        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                            "periodic_throttle_fetcher",
                            ExistingPeriodicWorkPolicy.KEEP,
                            periodicWorkRequest
                        )
                    }

                }
            }
        }
    }

    /**
     * Stops the application session
     */
    override fun stop(error: Error?) {

        // Stopping a session that is not started does nothing, including reporting the passed
        // error.
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            error?.let {
                // The error is sent as APP_ERROR before APP_END so it belongs to the ending
                // session.
                val errMessage = ApplicationError(
                    code = error.getErrorCode().toString(),
                    message = error.getErrorMessage(),
                    description = error.getContextDescription(),
                    internalError = error.getInternalError()
                )

                logger.debug {
                    "${ApplicationEvent.APP_ERROR.event} - " +
                            "error code: ${errMessage.code} error message: ${errMessage.message}"
                }

                analyticsReporters.forEach {
                    it.reportEvent(ApplicationEvent.APP_ERROR.event, errMessage.data)
                }
            }

            val event = ApplicationEvent.APP_END.event
            logger.debug { "Event: $event" }

            analyticsReporters.forEach {
                it.reportEvent(event)
            }

            state = AnalyticsSession.State.STOPPED

            // Reporters are reset only after APP_END has been sent through them.
            analyticsReporters.forEach {
                it.reset()
            }
        }
    }

    // #####################################################
    // Metadata
    // #####################################################

    /**
     * Adds metadata for the app session
     *
     * @param metadata a key-value map of metadata
     */
    override fun addMetadata(metadata: Map<String, String>) {
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            analyticsReporters.forEach {
                it.reportMetadata(ReportingSessionType.APPLICATION, metadata)
            }
        }
    }

    /**
     * Add Metadata Update event with support for overwrite of existing metadata values
     * @param metadata [Map] of metadata values to be updated
     */
    override fun updateMetadata(metadata: Map<String, String>) {
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            analyticsReporters.forEach {
                it.updateMetadata(ReportingSessionType.APPLICATION, metadata)
            }
        }
    }

    // #####################################################
    // Events Reporting
    // #####################################################

    /**
     * Reports app level events to the underlying analytics system
     *
     * @param event [CustomEvent] that needs to be reported to the underlying analytics system.
     *
     * @return [Error] if any, null otherwise
     */
    override fun addEvent(event: CustomEvent): Error? {

        var sdkError: Error? = null
        // Reserved names are rejected whatever the session state, and the error is still returned
        // when nothing is reported.
        if (QP_ANALYTICS_EVENTS.contains(event.event)) {
            sdkError = Error.create(
                errorCode = 2051,
                errorMessage = "The $event event is already reserved by the Quickplay Analytics Library."
            )
        }

        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {

            // When started, a reserved name is reported as APP_ERROR instead of the custom event
            // itself.
            sdkError?.let {
                val errMessage = ApplicationError(
                    code = sdkError.getErrorCode().toString(),
                    message = sdkError.getErrorMessage(),
                    description = sdkError.getContextDescription(),
                    internalError = sdkError.getInternalError()
                )

                logger.debug {
                    "${ApplicationEvent.APP_ERROR.event} - error code: " +
                            "${errMessage.code} error message: ${errMessage.message}"
                }

                analyticsReporters.forEach {
                    it.reportEvent(ApplicationEvent.APP_ERROR.event, errMessage.data)
                }
            } ?: run {
                logger.debug { "Event: $event" }
                logger.debug { "Event Data: ${event.attributes}" }
                analyticsReporters.forEach {
                    it.reportEvent(event.event, event.attributes)
                }
            }
        }

        return sdkError

    }

    /**
     * Reports app level error events to the underlying analytics system
     *
     * @param error The [Error] to be reported
     * @param metadata Unused
     */
    override fun addErrorEvent(error: Error, metadata: Unit) {
        // The metadata argument is Unit and unused. The error is dropped if the session is not
        // started.
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            val errMessage = ApplicationError(
                code = error.getErrorCode().toString(),
                message = error.getErrorMessage(),
                description = error.getContextDescription(),
                internalError = error.getInternalError()
            )

            logger.debug {
                "${ApplicationEvent.APP_ERROR.event} - " +
                        "error code: ${errMessage.code} error message: ${errMessage.message}"
            }

            analyticsReporters.forEach {
                it.reportEvent(ApplicationEvent.APP_ERROR.event, errMessage.data)
            }
        }
    }
}
