/*
 * Exposes an analytics application session to React Native JavaScript and keeps registries of the
 * playback and download sessions it creates. initWithConfig must run first: it gathers the
 * optional provider configurations, builds the shared reporting data and creates the
 * ApplicationSession that the other bridge methods forward to. Those methods first check that the
 * session exists and otherwise return early, resolving any promise with null instead of rejecting
 * it. Created sessions are stored in concurrent maps under integer ids handed back to JavaScript,
 * and companion modules look them up and remove them through the public accessors.
 */
package com.ixletor.analytics

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.pritenix.PritenixConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.analytics.session.AnalyticsConnectionStateListener
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.analytics.session.user.UserSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Suppress("unused")
@ReactModule(name = QPNxgAnalyticsModule.MODULE_NAME)
class QPNxgAnalyticsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Assigned only by initWithConfig, and reading it before then throws, so the bridge methods
     * check it through isApplicationSessionInitialised first.
     */
    private lateinit var applicationInstance: ApplicationSession
    private lateinit var convivaConfig: ConvivaConfiguration
    private lateinit var pritenixConfig: PritenixConfiguration
    private var npawConfig: NPAWConfiguration? = null
    private var newRelicConfiguration: NewRelicConfiguration? = null
    /**
     * Holds the latest session from createUserSession, where a second call replaces it, and
     * removeUserSession clears it. It can be read from outside but set only inside this class.
     */
    var userSession: UserSession? = null
        private set
    private val logger =
        FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("QP-RN-ANALYTICS")
            maxVerboseLevel(Logger.Level.WARN)
            prefixCallSiteInfo(true)
        }

    /**
     * Sessions are keyed by the ids returned to JavaScript. The maps are concurrent because the
     * download module reads and removes entries from the UI thread.
     */
    private val playbackSessionList = ConcurrentHashMap<Int, PlaybackSession>()
    private val downloadSessionList = ConcurrentHashMap<Int, DownloadSession>()

    /**
     * Ids start at 0 and are handed out with getAndIncrement, so the first two sessions get 0 and
     * 1. The counters are never reset, so removed ids are not reused. Playback and download
     * counters are separate, so a playback session and a download session can both have id 0.
     */
    private val playbackKeyCounter = AtomicInteger(0)
    private val downloadKeyCounter = AtomicInteger(0)
    /**
     * Rebuilt from scratch on every initWithConfig, so providers from an earlier call don't carry
     * over.
     */
    private var configuration = mutableListOf<AnalyticsReporter.Configuration>()

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * Returns null when the id was never issued or has since been removed.
     */
    fun getPlaybackSession(playbackSessionID: Int): PlaybackSession? {
        val session = playbackSessionList[playbackSessionID]
        logger.debug { "Fetching PlaybackSession with ID: $playbackSessionID, Session: $session" }
        return playbackSessionList[playbackSessionID]
    }

    fun getDownloadSession(id: Int): DownloadSession? {
        return downloadSessionList[id]
    }

    fun removePlaybackSession(playbackSessionID: Int) {
        playbackSessionList.remove(playbackSessionID)
    }

    fun removeDownloadSession(id: Int) {
        downloadSessionList.remove(id)
    }

    fun removeUserSession() {
        userSession = null
    }

    /**
     * Returns the session, or logs and returns null when initWithConfig hasn't run. A passed
     * promise is resolved with null rather than rejected, so JavaScript sees a null result instead
     * of an error. Callers without a promise pass null, and every caller bails out with ?: return.
     */
    private fun isApplicationSessionInitialised(promise: Promise? = null): ApplicationSession? {
        return if (!this::applicationInstance.isInitialized) {
            logger.error { "ApplicationSession is not initialized. Call initWithConfig first." }
            promise?.resolve(null)
            return null
        } else {
            applicationInstance
        }
    }

    @ReactMethod
    fun initWithConfig(
        configMap: ReadableMap,
        commonReportingDataMap: ReadableMap,
        configEndPoint: String?,
        promise: Promise
    ) {
        logger.debug { "initWithConfig" }
        configuration = mutableListOf()
        // Each provider is optional. The conviva and pritenix configs stay uninitialised when
        // their key is absent, so they are read only inside these branches.
        if (configMap.hasKey("pritenixConfiguration")) {
            pritenixConfig = buildPritenixConfiguration(
                configMap.getMap("pritenixConfiguration"),
                reactContext
            )
            configuration.add(pritenixConfig)
        }
        if (configMap.hasKey("convivaConfiguration")) {
            convivaConfig = buildConvivaConfiguration(
                configMap.getMap("convivaConfiguration"),
                reactContext
            )
            configuration.add(convivaConfig)
        }
        if (configMap.hasKey("npawConfiguration")) {
            npawConfig = buildNPAWConfiguration(configMap.getMap("npawConfiguration"), reactContext)
            npawConfig?.let {
                configuration.add(it)
            }
        }
        if (configMap.hasKey("newrelicConfiguration")) {
            newRelicConfiguration = buildNewRelicConfiguration(
                configMap.getMap("newrelicConfiguration"),
                reactContext
            )
            newRelicConfiguration?.let {
                configuration.add(it)
            }
        }
        // User and device are converted only when their maps are present and are otherwise null.
        // The application and ab_testing maps go to their converters even when absent.
        val commonReportingData = CommonReportingData(
            app = toApplication(commonReportingDataMap.getMap("application")),
            user = commonReportingDataMap.getMap("user")?.let { toUser(it) },
            device = commonReportingDataMap.getMap("device")?.let { toDevice(it) },
            abTesting = toABTesting(commonReportingDataMap.getMap("ab_testing")),
        )
        // The listener settles the promise, with true on success or a rejection whose code is the
        // error code as text. Nothing settles it here, so JavaScript waits until the listener is
        // called.
        ApplicationSession.createInstance(configuration,
            object : AnalyticsConnectionStateListener {
                override fun onSuccess() {
                    promise.resolve(true)
                }

                override fun onFailure(error: Error) {
                    promise.reject("${error.getErrorCode()}", error.getErrorMessage())
                }
            },
            commonReportingData,
            customEventsConfigEndpoint = configEndPoint
        )
        // Assigned right after createInstance returns rather than in onSuccess, so the other
        // bridge methods pass their initialisation check before the listener reports.
        applicationInstance = ApplicationSession.getInstance()
    }

    @ReactMethod
    fun addMetadata(metaDataMap: ReadableMap) {
        // Without a session the call is dropped after logging, since there is no promise to report
        // through.
        isApplicationSessionInitialised(null) ?: return
        logger.debug { "addMetadata" }
        val metaData = toMapObject(metaDataMap)
        applicationInstance.addMetadata(metaData)
    }

    @ReactMethod
    fun addEvent(customEventMap: ReadableMap) {
        isApplicationSessionInitialised(null) ?: return
        logger.debug { "addEvent" }
        val event = toCustomEvent(customEventMap)
        applicationInstance.addEvent(event)
    }

    @ReactMethod
    fun addErrorEvent(errorMap: ReadableMap) {
        isApplicationSessionInitialised(null) ?: return
        logger.debug { "addErrorEvent" }
        val error = toError(errorMap)
        applicationInstance.addErrorEvent(error, Unit)
    }

    @ReactMethod
    fun createDownloadSession(promise: Promise) {
        isApplicationSessionInitialised(promise) ?: return
        try {
            logger.debug { "createDownloadSession" }
            val session = applicationInstance.createDownloadSession()
            // The id is taken only after createDownloadSession returns, so a call that throws
            // consumes no id, and its rejection carries the exception message.
            val sessionID = downloadKeyCounter.getAndIncrement()
            downloadSessionList[sessionID] = session
            logger.debug { "Download session created successfully with ID: $sessionID" }
            promise.resolve(sessionID)
        } catch (e: Exception) {
            logger.error { "Failed to create download session: ${e.message}" }
            promise.reject("DOWNLOAD_SESSION_ERROR", "Failed to create download session: ${e.message}", e)
        }
    }

    @ReactMethod
    fun createPlaybackSession(promise: Promise) {
        isApplicationSessionInitialised(promise) ?: return
        try {
            logger.debug { "createPlaybackSession" }
            val session = applicationInstance.createPlaybackSession()
            // Same flow as download sessions, but with its own counter and map; the resolved id is
            // what getPlaybackSession expects.
            val sessionID = playbackKeyCounter.getAndIncrement()
            playbackSessionList[sessionID] = session
            logger.debug { "Playback session created successfully with ID: $sessionID" }
            promise.resolve(sessionID)
        } catch (e: Exception) {
            logger.error { "Failed to create playback session: ${e.message}" }
            promise.reject("PLAYBACK_SESSION_ERROR", "Failed to create playback session: ${e.message}", e)
        }
    }

    @ReactMethod
    fun createUserSession(promise: Promise) {
        isApplicationSessionInitialised(promise) ?: return
        logger.debug { "createUserSession" }
        // Replaces any earlier user session. The new one is started at once, and the promise then
        // resolves with null.
        userSession = applicationInstance.createUserSession()
        userSession?.start(Unit)
        promise.resolve(null)
    }

    @ReactMethod
    fun start(startUpTimeMs: Double) {
        isApplicationSessionInitialised(null) ?: return
        logger.debug { "start" }
        // JavaScript numbers arrive as Double, and toLong truncates toward zero, so 1234.9 ms is
        // reported as 1234.
        applicationInstance.start(
            value = ApplicationMetrics(startUpTimeMs = startUpTimeMs.toLong())
        )
    }

    @ReactMethod
    fun stop(errorMap: ReadableMap?) {
        isApplicationSessionInitialised(null) ?: return
        logger.debug { "stop" }
        // A null map stops without an error; otherwise the map is converted and passed to stop.
        val error = errorMap?.let { toError(it) }
        applicationInstance.stop(error)
    }

    @ReactMethod
    fun updateMetadata(metaDataMap: ReadableMap) {
        isApplicationSessionInitialised(null) ?: return
        val metaData = toMapObject(metaDataMap)
        applicationInstance.addMetadata(metaData)
        logger.debug { "ApplicationSession's metadata updated: $metaDataMap" }
    }

    @ReactMethod
    fun initializeAnalyticsThrottling(throttlingConfigMap: ReadableMap, promise: Promise) {
        isApplicationSessionInitialised(promise) ?: return
        val throttlingServiceUrl = throttlingConfigMap.getString(
            "analyticsThrottlerServiceUrl"
        )
        // The interval arrives as a Double and is truncated to Long, so 30000.7 becomes 30000. An
        // absent key passes null to the configuration.
        val syncInterval =
            if (throttlingConfigMap.hasKey("analyticsThrottlerSyncInterval")
            ) {
                (throttlingConfigMap.getDouble("analyticsThrottlerSyncInterval")).toLong()
            } else {
                null
            }
        val customParameters =
            getCustomParameter(throttlingConfigMap.getMap("customParameters"))
        val platformClient = platformClientFrom(throttlingConfigMap.getMap("platformClient"))
        // Rejects before the URL is checked, so a missing authorizer fails the call even when
        // throttling would otherwise just be rejected as disabled.
        val platformAuthorizer = PlatformAuthorizer.instance ?: run {
            promise.reject("Analytics Error", "PlatformAuthorizer not configure yet")
            return
        }
        // The elvis right side runs only when the URL is null, because the let block ends with
        // promise.resolve, which returns Unit. The also is chained onto the trace call, so that
        // path both logs and rejects.
        throttlingServiceUrl?.let { baseUrl ->
            val configuration = AnalyticsThrottlerConfiguration(
                platformAuthorizer = platformAuthorizer,
                platformClient = platformClient,
                analyticsThrottlerServiceUrl = baseUrl,
                customParameters = customParameters,
                analyticsThrottlerSyncInterval = syncInterval
            )
            applicationInstance.initializeAnalyticsThrottling(configuration)
            promise.resolve(null)
        } ?: logger.trace { "Throttling is disabled as analyticsThrottlerServiceUrl is not set." }
            .also {
                promise.reject("Analytics Error", "Throttling is disabled as analyticsThrottlerServiceUrl is not set")
            }
    }

    companion object {
        const val MODULE_NAME = "QPNxgAnalytics"
    }
}
