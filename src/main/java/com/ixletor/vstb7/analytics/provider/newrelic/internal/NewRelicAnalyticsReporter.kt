/*
 * Turns player, ad, download and application events into custom events recorded through the New
 * Relic agent. Callers initialize it with a NewRelicConfiguration, push metadata and common data,
 * and may attach a player whose listeners feed state changes, track switches, errors and ad
 * callbacks into it. Those callbacks compare each new state with the last one seen and emit only
 * transitions as named events. Every event ends in reportEvent, which layers metadata, caller
 * attributes, player and stream figures and common data into one camel-cased map before recording
 * it. The state it shares (last states, stream and network info, metadata maps, progress timer,
 * active ad) lives in this singleton, and initialize must run before any event is reported.
 */
package com.ixletor.vstb7.analytics.provider.newrelic.internal

import android.os.CountDownTimer
import android.os.SystemClock
import com.newrelic.agent.android.NewRelic
import com.ixletor.vstb7.analytics.model.AdPlayback
import com.ixletor.vstb7.analytics.model.AdPlaybackEvent
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRecoveryStatusData
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.UserEvent
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.util.generateUUID
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal object NewRelicAnalyticsReporter : AnalyticsReporter {

    private const val ATTR_DEVICE_ID = "deviceID"
    private const val ATTR_ERROR_INTERNAL = "errorInternal"
    private const val ATTR_EVENT_NAME = "eventName"
    private const val ATTR_EVENT_UUID = "eventUUID"
    private const val EVENT_NAME_ERROR = "ERROR"

    /**
     * Holds application-session metadata and common data; addCommonAttributes copies it into every
     * event, playback or not.
     */
    private val commonReportingData: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    /**
     * Content metadata from non-application sessions, read only for playback and ad events;
     * nothing in this object removes its entries, so a key stays until a later put replaces it.
     */
    private val latestMetaData: MutableMap<String, Any> = mutableMapOf()
    /**
     * Snapshot of latestMetaData taken on LOADING and cleared on STOPPING, so stop and pause
     * events can describe the content that was loaded even after newer metadata arrived.
     */
    private val lastContentMetaData: MutableMap<String, Any> = mutableMapOf()

    override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NEWRELIC

    private var player: Player? = null
    /**
     * Last states seen from the player; the send functions use them to drop repeats and to choose
     * between paired events such as resume versus start.
     */
    private var lastPlaybackState: PlaybackState? = null
    private var lastBufferingState: BufferingState? = null
    private var lastSeekingState: SeekingState? = null
    private var lastNetworkInformation: NetworkInformation? = null
    private var lastStreamInformation: StreamInformation? = null
    /**
     * Set by onAdStart and cleared by onAdEnd; skip and click tracking events are dropped while it
     * is null.
     */
    private var activeAd: AdInfo? = null

    /**
     * Assigned by initialize; reportEvent and the progress timer read it, so reporting before
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var config: NewRelicConfiguration

    /**
     * SystemClock.elapsedRealtime at the latest PLAYBACK_REQUEST; the PLAYBACK_STARTED event
     * reports the whole seconds elapsed since then.
     */
    private var playbackRequestTimeMs = 0L

    private var playbackProgressCountDownTimer: CountDownTimer? = null

    private fun cancelPlayerInProgressTimer() {
        playbackProgressCountDownTimer?.cancel()
    }

    /**
     * Integer division truncates, so 12_345 ms gives 12; with no attached player the position is
     * 0.
     */
    private fun getCurrentPositionInSeconds(): Long = player?.let {
        it.currentTimeInWindowMs / 1000
    } ?: 0

    /**
     * Upper-cases each letter that follows an underscore and drops the underscore, e.g.
     * "content_duration_sec" becomes "contentDurationSec"; an underscore before a digit or capital
     * is kept.
     */
    private fun String.snakeToCamelCase(): String {
        return this.replace(Regex("_[a-z]")) { it.value.last().uppercase() }
    }

    /**
     * Every value is stored as its toString(), so a null value becomes the text "null" and numbers
     * become strings; a later key that maps to the same camel-case name overwrites the earlier
     * one.
     */
    private fun Map<String, Any?>.addAttributesTo(dataMap: MutableMap<String, Any?>) {
        this.forEach {
            var key = it.key;
            when (key) {
                "app_startup_time" -> key = "time_to_app_start"
                "qp_global_id" -> key = ATTR_DEVICE_ID
                "genre" -> key = "content_genre"
            }
            dataMap[key.snakeToCamelCase()] = it.value.toString()
        }
    }

    /**
     * Called last by both map builders, so common data, the per-event UUID and the fields below
     * overwrite any same-named key from metadata or caller attributes.
     */
    private fun addCommonAttributes(dataMap: MutableMap<String, Any?>) {
        commonReportingData.addAttributesTo(dataMap)
        // A fresh UUID is generated per call, so each recorded event gets its own identifier.
        dataMap[ATTR_EVENT_UUID.snakeToCamelCase()] = generateUUID()
        dataMap["qp_sdk_version".snakeToCamelCase()] = "7.1.57"
        DevicePerformanceClassifier.deviceCapability?.let {
            dataMap["device_classification".snakeToCamelCase()] = it.convertToString()
        }
    }

    private fun DeviceCapability.convertToString() = when (this) {
        DeviceCapability.HIGH_END -> "high"
        DeviceCapability.MID_RANGE -> "mid"
        DeviceCapability.LOW_END -> "low"
    }

    /**
     * Builds attributes for non-playback events: caller attributes first, then common attributes;
     * a null attribute map yields only the common set.
     */
    private fun getEventAttributeMap(attributes: Map<String, Any?>?): MutableMap<String, Any?> {
        val dataMap = mutableMapOf<String, Any?>()
        attributes?.let {
            it.addAttributesTo(dataMap)
        }
        addCommonAttributes(dataMap)
        return dataMap
    }

    /**
     * Builds attributes for playback and ad events in a fixed order where later writes win:
     * content metadata, caller attributes, player fields, stream and network figures, then common
     * attributes.
     */
    private fun getEventAttributeMapForPlayback(
        event: String,
        attributes: Map<String, Any?>?
    ): MutableMap<String, Any?> {
        val dataMap = mutableMapOf<String, Any?>()
        // Stop and pause events keep the metadata of the content that was loaded
        val contentAttributes =
            if (lastContentMetaData.isEmpty() || (event != PlaybackEvent.PLAYBACK_STOPPED.event && event != PlaybackEvent.PLAYBACK_PAUSED.event)
            ) latestMetaData
            else lastContentMetaData
        // Content metadata goes in first so caller attributes and the player and stream fields
        // below can replace any same-named key.
        contentAttributes.addAttributesTo(dataMap)
        attributes?.let {
            it.addAttributesTo(dataMap)
        }
        dataMap["player_name".snakeToCamelCase()] = "Acme Player version 7.1.57"
        player?.let { player ->
            dataMap["playback_url".snakeToCamelCase()] = player.contentURL
            // A non-positive window duration reports 0; otherwise whole seconds, e.g. 5_400_000 ms
            // gives 5400.
            dataMap["content_duration_sec".snakeToCamelCase()] = if (player.currentWindowDurationMs > 0) player.currentWindowDurationMs / 1000 else 0L
        }
        lastStreamInformation?.let {
            dataMap["playback_duration_sec".snakeToCamelCase()] = it.totalPlayTimeMs / 1000
            // Program watch time is added only when the latest metadata marks the stream as LIVE.
            if (latestMetaData["stream_type"] == "LIVE") {
                dataMap["program_playback_duration_sec".snakeToCamelCase()] = it.programWatchedDurationMs / 1000
            }
            // Startup figures are added only to the started event; e.g. a request at
            // elapsedRealtime 10_000 and a start at 13_500 give 3 after truncation. This numeric
            // vstStartMs replaces the string one passed by sendPlaybackStateEvent.
            if (event == PlaybackEvent.PLAYBACK_STARTED.event) {
                dataMap["playback_started_time_sec".snakeToCamelCase()] =
                    (SystemClock.elapsedRealtime() - playbackRequestTimeMs) / 1000
                dataMap["vst_start_ms".snakeToCamelCase()] = it.startupTimeMs
                dataMap["vst_streamload_ms".snakeToCamelCase()] = it.streamStartUpTimeData.ssaiStreamUrlFetchTimeMs
                dataMap["vst_license_ms".snakeToCamelCase()] = it.streamStartUpTimeData.licenseLoadTimeMs
                dataMap["vst_preroll_ms".snakeToCamelCase()] = it.streamStartUpTimeData.preRollAdLoadTimeMs
            }
        }
        lastNetworkInformation?.let {
            // Integer division of the observed bandwidth, e.g. 81_920 gives 10 and anything below
            // 8192 gives 0.
            dataMap["current_bandwidth_kb".snakeToCamelCase()] = it.observedBandwidth / 8192
        }
        addCommonAttributes(dataMap)
        return dataMap
    }

    private fun resetPlaybackData() {
        lastPlaybackState = null
        lastBufferingState = null
        lastSeekingState = null
        lastStreamInformation = null
        lastNetworkInformation = null
    }

    /**
     * Reports a start on every change to ACTIVE, but an end only when the previous state was
     * ACTIVE, so the first INACTIVE after a null state is only recorded, not reported.
     */
    private fun sendPlaybackBufferingEvent(newBufferingState: BufferingState) {
        if (lastBufferingState == newBufferingState) return

        when (newBufferingState) {
            BufferingState.ACTIVE -> reportEvent(PlaybackEvent.PLAYBACK_BUFFERING_START.event, mutableMapOf())
            BufferingState.INACTIVE -> if (lastBufferingState == BufferingState.ACTIVE) {
                reportEvent(PlaybackEvent.PLAYBACK_BUFFERING_END.event, mutableMapOf())
            }
        }
        lastBufferingState = newBufferingState
    }

    /**
     * Same pairing rule as buffering; both seek events carry the position in whole seconds at the
     * moment of the change.
     */
    private fun sendPlaybackSeekEvent(newSeekingState: SeekingState) {
        if (lastSeekingState == newSeekingState) return

        val eventAttr = mapOf<String, Any>("current_position" to getCurrentPositionInSeconds())
        when (newSeekingState) {
            SeekingState.ACTIVE -> reportEvent(PlaybackEvent.PLAYBACK_SEEK_START.event, eventAttr)
            SeekingState.INACTIVE -> if (lastSeekingState == SeekingState.ACTIVE) {
                reportEvent(PlaybackEvent.PLAYBACK_SEEK_COMPLETE.event, eventAttr)
            }
        }
        lastSeekingState = newSeekingState
    }

    /**
     * Maps player state changes to playback events and updates lastPlaybackState; LOADING and
     * STOPPING return early because they do their own bookkeeping after reporting.
     */
    private fun sendPlaybackStateEvent(newPlaybackState: PlaybackState) {
        // Return if playback is already in the new state
        if (lastPlaybackState == newPlaybackState) return

        when (newPlaybackState) {
            // The prepared event is reported before the snapshot, so it still reads
            // latestMetaData; the snapshot then serves later stop and pause events for this
            // content.
            PlaybackState.LOADING -> {
                reportEvent(PlaybackEvent.PLAYBACK_PREPARED.event, mutableMapOf())
                lastPlaybackState = newPlaybackState
                lastContentMetaData.clear()
                lastContentMetaData.putAll(latestMetaData)
                return
            }

            PlaybackState.STARTED -> {
                // The progress timer restarts on every start or resume, and starting it cancels
                // any previous timer first.
                startPlayerInProgressTimer()
                // Coming from PAUSED counts as a resume; any other previous state, including null
                // or STOPPING, reports a fresh start.
                if (lastPlaybackState == PlaybackState.PAUSED) {
                    reportEvent(PlaybackEvent.PLAYBACK_RESUMED.event, mutableMapOf())
                } else {
                    // vst_start_ms is -1 when no stream information has arrived yet; if it has,
                    // the playback map builder overwrites this value.
                    val eventAttr = mapOf<String, Any>(
                        "current_position" to getCurrentPositionInSeconds(), "vst_start_ms" to (lastStreamInformation?.startupTimeMs
                            ?: -1L)
                    )
                    reportEvent(PlaybackEvent.PLAYBACK_STARTED.event, eventAttr)
                }
            }

            PlaybackState.PAUSED -> {
                // A pause arriving after STOPPING is ignored and lastPlaybackState stays STOPPING,
                // so a following STARTED reports a start rather than a resume.
                if (lastPlaybackState == PlaybackState.STOPPING) return

                cancelPlayerInProgressTimer()
                val eventAttr = mapOf<String, Any>(
                    "current_position" to getCurrentPositionInSeconds()
                )
                reportEvent(PlaybackEvent.PLAYBACK_PAUSED.event, eventAttr)
            }

            PlaybackState.STOPPING -> {
                cancelPlayerInProgressTimer()
                val eventAttr = mapOf<String, Any>(
                    "current_position" to getCurrentPositionInSeconds()
                )
                // Reported before the snapshot is cleared, so the stop event still carries the
                // loaded content's metadata.
                reportEvent(PlaybackEvent.PLAYBACK_STOPPED.event, eventAttr)
                lastPlaybackState = newPlaybackState
                lastContentMetaData.clear()
                return
            }
            else -> {}
        }

        lastPlaybackState = newPlaybackState
    }

    /**
     * Schedules the periodic in-progress event; when the configured interval is not positive no
     * new timer is created here.
     */
    private fun startPlayerInProgressTimer() {
        val eventReportingInterval = config.newRelicEventReportingConfigs.progressReportingIntervalMs
        if (eventReportingInterval > 0) {
            cancelPlayerInProgressTimer()
            playbackProgressCountDownTimer =
                object : CountDownTimer(eventReportingInterval, eventReportingInterval) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Only onFinish is used
                    }

                    override fun onFinish() {
                        cancelPlayerInProgressTimer()
                        // The timer reschedules itself only while playback is STARTED, so a pause
                        // or stop that arrives before onFinish ends the chain until the next
                        // start.
                        if (lastPlaybackState == PlaybackState.STARTED) {
                            val eventAttr = mapOf<String, Any>(
                                "current_position" to getCurrentPositionInSeconds()
                            )
                            reportEvent(PlaybackEvent.PLAYBACK_INPROGRESS.event, eventAttr)
                            playbackProgressCountDownTimer?.start()
                        }
                    }
                }
        }
        playbackProgressCountDownTimer?.start()
    }

    /**
     * Stores the configuration, then configures and starts the agent only if it is not already
     * running; a second call just swaps the stored configuration. The cast throws
     * ClassCastException for any other configuration type.
     */
    override fun initialize(config: AnalyticsReporter.Configuration): Error? {
        this.config = config as NewRelicConfiguration

        defaultAnalyticsReporterLogger.trace { "isStarted() : ${NewRelic.isStarted()}" }
        // Feature flags are applied before start so the agent starts with them in effect.
        if (!NewRelic.isStarted()) {
            this.config.newRelicFeatureFlag.run {
                featureFlagMap.entries.forEach { (key, value) ->
                    if (value) {
                        NewRelic.enableFeature(key)
                    } else {
                        NewRelic.disableFeature(key)
                    }
                }
            }
            val builder = NewRelic.withApplicationToken(
                this.config.token
            )
            this.config.newRelicFeatureFlag.run {
                if (logReporting) {
                    builder.withLogLevel(5)
                }
            }
            builder.start(this.config.appContext)
            defaultAnalyticsReporterLogger.trace { "initialization done" }
        }

        // Returns null on every path; failures surface as exceptions rather than an Error.
        return null
    }

    /**
     * Moves all three listeners from the previous player to the new one; attaching the same
     * instance again is a no-op, so listeners are never registered twice.
     */
    fun attachPlayer(player: Player) {
        // Skip if same player
        if (player === this.player) return
        // First remove listeners from previous player if available
        this.player?.let {
            it.removeListener(internalPlayerListener)
            it.removeAuxiliaryListener(internalAuxiliaryListener)
            if (it is AdComposedPlayer) {
                it.unregisterAdListener(internalAdEventListener)
            }
        }
        this.player = player
        // Add listeners to newly attached player
        player.addListener(internalPlayerListener)
        player.addAuxiliaryListener(internalAuxiliaryListener)
        // Only ad-capable players get the ad listener; others report no ad events through this
        // object.
        if (player is AdComposedPlayer) {
            player.registerAdListener(internalAdEventListener)
        }
    }

    /**
     * Central sink for all events: renames request events, picks the attribute builder by event
     * kind, then records the event under the configured primary event type.
     */
    override fun reportEvent(
        event: String,
        reportingData: Map<String, Any?>?,
        sessionType: ReportingSessionType,
    ) {
        var mEvent = event;
        val dataMap: MutableMap<String, Any?>
        val isPlaybackEvent = PlaybackEvent.isPlaybackEvent(event)
        val isAdEvent = AdPlaybackEvent.isAdPlaybackEvent(event)

        when {
            isPlaybackEvent || isAdEvent -> {
                // A playback request is recorded as a playback start and timestamps
                // playbackRequestTimeMs for the later started event.
                if (mEvent == PlaybackEvent.PLAYBACK_REQUEST.event) {
                    mEvent = PlaybackEvent.PLAYBACK_START.event
                    playbackRequestTimeMs = SystemClock.elapsedRealtime()
                }
                dataMap = getEventAttributeMapForPlayback(mEvent, reportingData)
            }

            // Download requests are likewise renamed to download start, but use the plain
            // attribute builder.
            event == DownloadEvent.DOWNLOAD_REQUEST.event -> {
                mEvent = DownloadEvent.DOWNLOAD_START.event
                dataMap = getEventAttributeMap(reportingData)
            }

            else -> {
                dataMap = getEventAttributeMap(reportingData)
            }
        }

        defaultAnalyticsReporterLogger.trace { "Report Event: ${mEvent.uppercase()} > $dataMap" }

        // All four error kinds are recorded under the single name ERROR, with errorType keeping
        // the specific uppercased event name so they can still be told apart.
        val isErrorEvent = mEvent == PlaybackEvent.PLAYBACK_ERROR.event || mEvent == DownloadEvent.DOWNLOAD_ERROR.event || mEvent == ApplicationEvent.APP_ERROR.event || mEvent == UserEvent.USER_ACTION_ERROR.event
        if (isErrorEvent) {
            dataMap["error_type".snakeToCamelCase()] = mEvent.uppercase()
            if (dataMap.containsKey("error_internal")) {
                dataMap[ATTR_ERROR_INTERNAL] = dataMap["error_internal"] as String
                dataMap.remove("error_internal")
            }
            dataMap[ATTR_EVENT_NAME] = EVENT_NAME_ERROR
            NewRelic.recordCustomEvent(config.primaryEventType, EVENT_NAME_ERROR, dataMap)
        } else {
            dataMap[ATTR_EVENT_NAME] = mEvent.uppercase()
            // Non-error events are recorded under their uppercased name, which is also stored as
            // the eventName attribute.
            NewRelic.recordCustomEvent(config.primaryEventType, mEvent.uppercase(), dataMap)
        }
    }

    /**
     * Application metadata joins the common data sent with every event; any other session type
     * feeds latestMetaData, used only by playback and ad events. A null map changes nothing.
     */
    override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>?) {
        if (sessionType == ReportingSessionType.APPLICATION) metadata?.let {
            commonReportingData.putAll(it)
        }
        else metadata?.let {
            latestMetaData.putAll(it)
        }
    }

    /**
     * Missing device data defaults platform_type to APP and missing user data defaults user_type
     * to ANONYMOUS; the enum values are stored and later sent as their toString().
     */
    override fun updateCommonReportingData(commonData: CommonReportingData) {
        commonReportingData.putAll(commonData.app.data)
        commonData.device?.let {
            commonReportingData.putAll(it.data)
        } ?: kotlin.run {
            commonReportingData["platform_type"] = PlatformType.APP
        }
        commonData.user?.let {
            commonReportingData.putAll(it.data)
        } ?: kotlin.run {
            commonReportingData["user_type"] = UserType.ANONYMOUS
        }
    }

    /**
     * The session type is ignored; metadata always goes to latestMetaData, unlike reportMetadata.
     */
    override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>) {
        latestMetaData.putAll(metadata)
    }

    private val internalPlayerListener: Player.Listener = object : Player.Listener {
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            // State is handled before buffering and seeking, so a single callback can emit, for
            // example, a started event followed by a buffering end.
            sendPlaybackStateEvent(playbackState)
            sendPlaybackBufferingEvent(bufferingState)
            sendPlaybackSeekEvent(seekingState)
        }

        // Builds the event for a switched track; types other than video, audio and text report
        // nothing.
        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            val eventAttr = LinkedHashMap<String, String>()
            val eventName = when (variantInfo.type) {
                TrackVariantInfo.Type.VIDEO -> {
                    val resolution = "${variantInfo.width}x${variantInfo.height}"
                    eventAttr["video_resolution"] = resolution
                    // The resolution is also written into the loaded-content snapshot so later
                    // stop and pause events show the latest one.
                    lastContentMetaData["video_resolution"] = resolution
                    PlaybackEvent.PLAYBACK_VARIANT_CHANGE.event
                }

                TrackVariantInfo.Type.AUDIO -> {
                    // displayLanguage uses the default locale, so a tag of "fr" becomes "French"
                    // on an English device.
                    eventAttr["audio_language"] =
                        Locale.forLanguageTag(variantInfo.languageCode).displayLanguage
                    PlaybackEvent.PLAYBACK_AUDIO_LANGUAGE_CHANGE.event
                }

                TrackVariantInfo.Type.TEXT -> {
                    eventAttr["subtitle_language"] =
                        Locale.forLanguageTag(variantInfo.languageCode).displayLanguage
                    PlaybackEvent.PLAYBACK_SUBTITLE_LANGUAGE_CHANGE.event
                }
                else -> { /* do nothing */
                    null
                }
            }
            eventName?.let {
                reportEvent(eventName, eventAttr)
            }
        }

        override fun onStreamEnded() {
            val eventAttr = mapOf<String, Any>(
                "current_position" to getCurrentPositionInSeconds()
            )
            reportEvent(PlaybackEvent.PLAYBACK_COMPLETE.event, eventAttr)
        }

        // The recovery payload is wrapped in PlaybackRecoveryStatusData and its data map is
        // reported as the attributes.
        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            // convert to low cardinality values and report event
            val playbackRecoveryData = PlaybackRecoveryStatusData(
                recoveryStatus.reportingEventPayload
            )
            reportEvent(PlaybackEvent.PLAYBACK_RECOVERY_STATUS.event, playbackRecoveryData.data)
        }

        override fun onError(error: Error) {
            // Description and internal error are added only when present; addAttributesTo later
            // camel-cases every key, e.g. error_message becomes errorMessage.
            val attributes = buildMap<String, Any> {
                // Add common error values
                put("error_code", error.hexErrorCode())
                put("error_message", error.getErrorMessage())
                error.getContextDescription()?.let {
                    put("error_description", it)
                }
                error.getInternalError()?.let {
                    put("error_internal", it.toString())
                }
            }
            reportEvent(PlaybackEvent.PLAYBACK_ERROR.event, attributes)
        }
    }

    /**
     * Only caches the latest network and stream information; the playback map builder reads them
     * when the next event is built.
     */
    private val internalAuxiliaryListener = object : Player.AuxiliaryListener {
        override fun onNetworkInfoChanged(networkInfo: NetworkInformation) {
            lastNetworkInformation = networkInfo
        }

        override fun onStreamInfoChanged(streamInfo: StreamInformation) {
            lastStreamInformation = streamInfo
        }
    }

    private val internalAdEventListener = object : AdEventListener {
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break Start: $adBreakInfo" }
            // A null break info reports the position as UNKNOWN.
            val event = CustomEvent(AdPlaybackEvent.AD_BREAK_START.event, AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN).data)
            reportEvent(event.event, event.attributes)
        }

        override fun onAdStart(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad Start: $adInfo" }
            // Remembered so skip and click tracking events, which carry no ad info, can describe
            // this ad.
            activeAd = adInfo
            val event = CustomEvent(AdPlaybackEvent.AD_START.event,
                AdPlayback(
                    adID = adInfo.adID,
                    adContentTimePosition = adInfo.adBreakInfo!!.contentTimePosition,
                    adDurationSec = adInfo.durationMs.toLong()/1000,
                    adSkipOffset = adInfo.skipOffsetMs?.toLong() ?: -1
                ).data)
            reportEvent(event.event, event.attributes)
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultAnalyticsReporterLogger.trace { "Ad Tracking Event: ${adTrackingEvent.eventType}" }
            // Only skip and click tracking events are reported; every other type, and either of
            // these with no active ad, returns without reporting.
            val customEvent = when (adTrackingEvent) {
                AdTrackingEvent.AD_SKIPPED_EVENT -> {
                    val ad = activeAd ?: return
                    CustomEvent(
                        AdPlaybackEvent.AD_SKIP.event,
                        AdPlayback(
                            adID = ad.adID,
                            adContentTimePosition = ad.adBreakInfo!!.contentTimePosition,
                            adDurationSec = ad.durationMs.toLong()/1000,
                            adSkipOffset = ad.skipOffsetMs?.toLong() ?: -1
                        ).data
                    )
                }

                // A click is reported as the ad view event.
                AdTrackingEvent.AD_CLICKED_EVENT -> {
                    val ad = activeAd ?: return
                    CustomEvent(
                        AdPlaybackEvent.AD_VIEW.event,
                        AdPlayback(
                            adID = ad.adID,
                            adContentTimePosition = ad.adBreakInfo!!.contentTimePosition,
                            adDurationSec = ad.durationMs.toLong()/1000,
                            adSkipOffset = ad.skipOffsetMs?.toLong() ?: -1
                        ).data
                    )
                }

                else -> return
            }
            reportEvent(customEvent.event, customEvent.attributes)
        }

        override fun onAdEnd(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad End: $adInfo" }
            // Cleared before reporting, so any skip or click arriving after the end is dropped.
            activeAd = null
            val event = CustomEvent(
                AdPlaybackEvent.AD_END.event, AdPlayback(
                    adID = adInfo.adID,
                    adContentTimePosition = adInfo.adBreakInfo!!.contentTimePosition,
                    adDurationSec = adInfo.durationMs.toLong()/1000,
                    adSkipOffset = adInfo.skipOffsetMs?.toLong() ?: -1
                ).data
            )
            reportEvent(event.event, event.attributes)
        }

        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break End: $adBreakInfo" }
            // Like the break start, a null break info reports the position as UNKNOWN.
            val event = CustomEvent(AdPlaybackEvent.AD_BREAK_END.event, AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN).data)
            reportEvent(event.event, event.attributes)
        }
    }
}
