/*
 * Reports analytics to Pritenix for the app session and for playback sessions. Application events
 * and metadata go straight to the Pritenix SDK. Playback events and metadata go through an adapter
 * attached to the player's underlying ExoPlayer, which is created when the raw player becomes
 * ready and removed when playback returns to IDLE. Playback events that arrive with no adapter are
 * buffered and sent once it is attached, and playback metadata is kept in a local map that is
 * pushed whole to the adapter on every change. Player and ad listeners turn state, track,
 * progress, error and ad callbacks into these reports.
 */
package com.ixletor.vstb7.analytics.provider.pritenix.internal

import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.analytics.config.CustomEventHandler
import com.ixletor.vstb7.analytics.model.AdContent
import com.ixletor.vstb7.analytics.model.AdPlayback
import com.ixletor.vstb7.analytics.model.AdPlaybackEvent
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.AnalyticsReporter.Configuration
import com.ixletor.vstb7.analytics.model.AnalyticsReporter.Provider
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.Playback
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRecoveryStatusData
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.pritenix.PritenixConfiguration
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo

import adapter.BaseAdapter2
import adapter.Pritenix

import media3.attachPlayer
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Tag attached to every line written by the logger below.
 */
private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-PRITENIX-REPORTER"

/**
 * Created on first use, so the platform logger factory is only asked for a logger when the
 * reporter first logs; each line carries the tag and call-site info, up to the default verbose
 * level.
 */
internal val defaultAnalyticsReporterLogger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Single shared instance, so all state below is process-wide and only one player and one adapter
 * are tracked at a time.
 */
internal object PritenixAnalyticsReporter : AnalyticsReporter {

    /** The currently-attached [Player] instance, if it exists. */
    private var player: Player? = null

    /** Whether playback has been initialized or not. */
    private var isPlaybackInitialized = false

    /** The currently-active [AdInfo] instance, if there is one. */
    private var activeAd: AdInfo? = null

    /** Common metadata reported for the application session. */
    private val commonReportingData = mutableMapOf<String, Any>()

    /**
     * Playback metadata gathered across updates; keys are added or overwritten, and the map is
     * emptied only when reportMetadata gets null for PLAYBACK. It is pushed whole to the adapter
     * on each change and when the adapter is created.
     */
    private val commonPlaybackReportingData = mutableMapOf<String, Any>()
    
    /**
     * Set once initializeAsync connects without error; until then updateCommonReportingData only
     * stores data locally, and initializeAsync sends it on success.
     */
    private var isEventReportingStarted = false
    
    /** Pending analytics events to send if events occur before adapter is ready */
    private val pendingPlaybackEvents = mutableListOf<Pair<String, Map<String, Any?>>>()

    /** Reference to exo player Pritenix adapter */
    private var exoPlayerPritenixAdapter: BaseAdapter2? = null

    /** [Player.Listener] that listens to player events. */
    private val internalPlayerListener = object : Player.Listener {

        // IDLE tears down the adapter only if onRawPlayerReady set the flag, so repeated IDLE
        // states do nothing; clearing the flag lets the next raw-player-ready attach a fresh
        // adapter. STARTED sends a snapshot of variants, codecs and playhead.
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            when (playbackState) {
                PlaybackState.IDLE ->{
                    if(isPlaybackInitialized) {
                        isPlaybackInitialized = false
                        defaultAnalyticsReporterLogger.trace { "Reset called on playback stopped" }
                        exoPlayerPritenixAdapter?.let {
                            with(Pritenix) {
                                removeContext(it)
                            }
                        }
                        exoPlayerPritenixAdapter = null
                        // With the player reference dropped, reportPlaybackMetadata returns early
                        // until a player is attached again.
                        player = null
                    }
                }
                PlaybackState.STARTED -> {
                    reportPlaybackMetadata()
                }
                else -> {}
            }
        }

        // buildMap is inline, so the return in the else branch leaves this method and nothing is
        // updated for other variant types; video and audio variants go under separate keys.
        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            updatePlaybackMetadata(buildMap {
                when (variantInfo.type) {
                    TrackVariantInfo.Type.VIDEO -> put("video_variant", variantInfo.toString())
                    TrackVariantInfo.Type.AUDIO -> put("audio_variant", variantInfo.toString())
                    else -> return
                }
            })
        }

        // Only errors raised while an ad with break info is active are reported here, describing
        // that ad as VOD content at its break position; with no active ad this listener reports
        // nothing.
        override fun onError(error: Error) {
            activeAd?.let { info ->
                info.adBreakInfo?.let {
                    // Instantiate a new ad object from the most recently-seen ad
                    val ad = AdContent(info.adID, it.contentTimePosition.name, PlayerStreamType.VOD)
                    val playbackError = PlaybackError(ad,
                        code = error.hexErrorCode(),
                        message = error.getErrorMessage(),
                        description = error.getContextDescription(),
                        internalError = error.getInternalError())

                    reportEvent(PlaybackEvent.PLAYBACK_ERROR.event, playbackError.data, ReportingSessionType.PLAYBACK)
                }
            }
        }

        // Called on each progress tick; the playhead is stored as a string and, through
        // updateMetadata, the whole playback map is re-sent to the adapter each time.
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            updatePlaybackMetadata(buildMap {
                put("content_playhead_position_ms", currentTimeInWindowMs.toString())
            })
        }

        // Sent as a playback event, so it is buffered if no adapter exists yet.
        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            val recoveryStatusData = PlaybackRecoveryStatusData(recoveryStatus.reportingEventPayload)
            reportEvent(PlaybackEvent.PLAYBACK_RECOVERY_STATUS.event, recoveryStatusData.data, ReportingSessionType.PLAYBACK)
        }

        // The flag is set before the attach attempt, so later calls in the same playback skip this
        // block whatever the attach outcome, until IDLE clears it.
        override fun onRawPlayerReady() {

            defaultAnalyticsReporterLogger.trace { "onRawPlayerReady called - isPlaybackInitialized: $isPlaybackInitialized" }
            if (!isPlaybackInitialized) {

                isPlaybackInitialized = true
                // Attach the Pritenix adapter to the underlying ExoPlayer instance

                val exoplayer = player?.rawPlayer
                defaultAnalyticsReporterLogger.trace { "Creating Pritenix adapter - exoplayer: ${exoplayer != null}" }
                if(exoplayer != null) {
                    val exoPlayerInstance = exoplayer as ExoPlayer
                    try {
                        // Any exception from attaching or configuring the adapter is caught and
                        // logged; in that case processPendingBuffers is not reached and buffered
                        // events stay queued.
                        exoPlayerPritenixAdapter = Pritenix.attachPlayer(exoPlayerInstance)
                        exoPlayerPritenixAdapter?.setPlayerVersion("1.8.0")
                        defaultAnalyticsReporterLogger.trace {
                            "Attaching ExoPlayer instance to Pritenix adapter."
                        }
                        defaultAnalyticsReporterLogger.trace {
                            "Successfully created exoPlayerPritenixAdapter: ${exoPlayerPritenixAdapter != null}"
                        }

                        // Metadata collected before the adapter existed is sent now.
                        exoPlayerPritenixAdapter?.setCustomMetadata(commonPlaybackReportingData)

                        defaultAnalyticsReporterLogger.trace {
                            "commonPlaybackReportingData: ${commonPlaybackReportingData.toString()}"
                        }

                        // Sends the events queued by handlePlaybackEvent while no adapter existed,
                        // in arrival order.
                        processPendingBuffers()
                    } catch (e: Exception) {
                        defaultAnalyticsReporterLogger.error { "Failed to create Pritenix adapter: $e" }
                    }
                }
            }
        }
    }

    /** [AdEventListener] that listens to ad events during playback. */
    private val internalAdEventListener = object : AdEventListener {

        // Only skip events are reported. The ad recorded by onAdStart supplies id, break position,
        // duration and skip offset, and a skip with no active ad is dropped. The ad must carry
        // adBreakInfo, because the !! throws otherwise.
        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultAnalyticsReporterLogger.trace { "Ad Tracking Event: ${adTrackingEvent.eventType}" }

            if (adTrackingEvent == AdTrackingEvent.AD_SKIPPED_EVENT) {
                activeAd?.let {
                    val customEventName = AdPlaybackEvent.AD_SKIP.event
                    val adPlayback = AdPlayback(
                        it.adID,
                        it.adBreakInfo!!.contentTimePosition,
                        it.durationMs.toLong(),
                        it.skipOffsetMs?.toLong()
                    )
                    val customEvent = CustomEvent(customEventName, adPlayback.data)

                    reportEvent(customEvent.event, customEvent.attributes, ReportingSessionType.PLAYBACK)
                }
            }
        }

        // A null break info is still reported, with the UNKNOWN content position.
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break End: $adBreakInfo" }

            val customEventName = AdPlaybackEvent.AD_BREAK_END.event
            val adPlayback = AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN)
            val customEvent = CustomEvent(customEventName, adPlayback.data)

            reportEvent(customEvent.event, customEvent.attributes, ReportingSessionType.PLAYBACK)
        }

        // As with break end, a null break info is reported with the UNKNOWN position.
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break Start: $adBreakInfo" }

            val customEventName = AdPlaybackEvent.AD_BREAK_START.event
            val adPlayback = AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN)
            val customEvent = CustomEvent(customEventName, adPlayback.data)

            reportEvent(customEvent.event, customEvent.attributes, ReportingSessionType.PLAYBACK)
        }

        // activeAd is cleared before reporting, so errors that arrive afterwards are no longer
        // tied to this ad.
        override fun onAdEnd(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad End: $adInfo" }

            activeAd = null

            val customEventName = AdPlaybackEvent.AD_END.event
            val adPlayback = AdPlayback(
                adInfo.adID,
                adInfo.adBreakInfo!!.contentTimePosition,
                adInfo.durationMs.toLong(),
                adInfo.skipOffsetMs?.toLong()
            )

            val customEvent = CustomEvent(customEventName, adPlayback.data)

            reportEvent(customEvent.event, customEvent.attributes, ReportingSessionType.PLAYBACK)
        }

        // Records the ad so onError and skip events can describe it until onAdEnd clears it.
        override fun onAdStart(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad Start: $adInfo" }

            activeAd = adInfo

            val customEventName = AdPlaybackEvent.AD_START.event
            val adPlayback = AdPlayback(
                adInfo.adID,
                adInfo.adBreakInfo!!.contentTimePosition,
                adInfo.durationMs.toLong(),
                adInfo.skipOffsetMs?.toLong()
            )

            val customEvent = CustomEvent(customEventName, adPlayback.data)

            reportEvent(customEvent.event, customEvent.attributes, ReportingSessionType.PLAYBACK)
        }

    }

    /**
     * Attaching the same instance again returns early, so its listeners are not added twice. Ad
     * callbacks are registered only for players that compose ads; the adapter itself is created
     * later, in onRawPlayerReady.
     */
    fun attachPlayer(player: Player) {
        if (player === this.player) return
        defaultAnalyticsReporterLogger.trace { "Attaching new player instance." }

        this.player = player

        player.addListener(internalPlayerListener)
        if (player is AdComposedPlayer) {
            player.registerAdListener(internalAdEventListener)
        }
    }

    /**
     * Does nothing without an attached player. Every Playback value is turned into a string with
     * toString and merged into the playback map through reportMetadata.
     */
    private fun reportPlaybackMetadata(){
        val playerInstance = player ?: return

        // Report the active variants, their codecs and the playhead position
        val videoVariant = playerInstance.activeTrackVariant(TrackVariantInfo.Type.VIDEO)
        val audioVariant = playerInstance.activeTrackVariant(TrackVariantInfo.Type.AUDIO)
        val videoCodec = videoVariant.codecs
        val audioCodec = audioVariant.codecs

        val metadata = Playback(
            videoVariant.toString(),
            audioVariant.toString(),
            videoCodec,
            audioCodec,
            contentPlayheadPositionMs = playerInstance.currentTimeInWindowMs,
            contentDurationMs = playerInstance.currentWindowDurationMs
        )

        reportMetadata(ReportingSessionType.PLAYBACK, metadata.data.mapValues { it.value.toString() })
    }

    private fun updatePlaybackMetadata(metadata: Map<String, String>) {
        updateMetadata(ReportingSessionType.PLAYBACK, metadata)
    }

    /**
     * Sends directly through the adapter when one exists; otherwise the event is queued in
     * pendingPlaybackEvents with a warning, and processPendingBuffers sends it later.
     */
    private fun handlePlaybackEvent(event: String, data: Map<String, Any?>){
        if(exoPlayerPritenixAdapter != null) {
            exoPlayerPritenixAdapter?.sendCustomEvent(event, data)
            defaultAnalyticsReporterLogger.trace {
                "Generated custom event via adapter: ${event}"
            }
        }else{
            pendingPlaybackEvents.add(Pair(event, data))
            defaultAnalyticsReporterLogger.warn {
                "Cannot generate custom event '${event}' - adapter not ready"
            }
        }
    }

    /**
     * The queue is cleared after the loop, so each buffered event is sent at most once.
     */
    private fun processPendingBuffers(){
        defaultAnalyticsReporterLogger.debug {
            "Processing pending buffers - Events: ${pendingPlaybackEvents.size}"
        }
        pendingPlaybackEvents.forEach { event ->
            event.second?.let { data ->
                exoPlayerPritenixAdapter?.sendCustomEvent(event.first, data)
                defaultAnalyticsReporterLogger.trace {
                    "Processed buffered event: ${event.first}  data: ${data.keys}"
                }
            }
        }
        pendingPlaybackEvents.clear()
    }

    override var provider = Provider.PRITENIX

    /**
     * On a successful connect, reporting is marked started and any common data collected so far is
     * sent; the callback completes with the connector's error either way.
     */
    override fun initializeAsync(config: Configuration, callback: Callback<Unit, Error?>) {
        // The configuration must be a PritenixConfiguration, or this cast throws.
        PritenixAnalyticsConnector().connect(config as PritenixConfiguration) { _, error ->
            if (error == null) {
                isEventReportingStarted = true
                Pritenix.setMetadata(commonReportingData)
            }
            callback.complete(Unit, error)
        }
    }

    /**
     * Merges into commonReportingData, so keys are added or overwritten but never removed. App
     * data is always added. Device data is added, or platform_type APP when there is no device.
     * User data is added, or user_type ANONYMOUS when there is no user. device_capability comes
     * from DevicePerformanceClassifier when the device gives none. For example, a later call with
     * no user adds user_type, but the earlier user's keys stay in the map.
     */
    override fun updateCommonReportingData(commonData: CommonReportingData) {
        commonReportingData.apply {
            putAll(commonData.app.data)
            val device = commonData.device
            if (device != null) {
                putAll(device.data)
                if (device.deviceCapability == null) {
                    DevicePerformanceClassifier.deviceCapability?.let { capability ->
                        put("device_capability", capability)
                    }
                }
            } else {
                put("platform_type", PlatformType.APP)
                DevicePerformanceClassifier.deviceCapability?.let { capability ->
                    put("device_capability", capability)
                }
            }
            commonData.user?.let {
                putAll(it.data)
            } ?: run {
                put("user_type", UserType.ANONYMOUS)
            }
        }

        // Before initializeAsync succeeds the data is only stored, and initializeAsync sends it
        // later.
        if (isEventReportingStarted) {
            Pritenix.setMetadata(commonReportingData)
        }
    }

    /**
     * Blacklisted events are dropped. Application events go directly to Pritenix, and playback
     * events go through the adapter or its queue. Null data becomes an empty map.
     */
    override fun reportEvent(event: String, reportingData: Map<String, Any?>?, sessionType: ReportingSessionType) {
        if (!CustomEventHandler.isEventBlacklisted(event)) {
            when (sessionType) {
                ReportingSessionType.APPLICATION -> Pritenix.trackEvent(event, reportingData ?: emptyMap())
                ReportingSessionType.PLAYBACK -> handlePlaybackEvent(event, reportingData ?: emptyMap())
            }
        }
    }

    /**
     * Null metadata clears: flushMetadata for the app session, or the local playback map and the
     * adapter metadata for playback. buildMap only serves as scratch space for app metadata, and
     * its result is discarded.
     */
    override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>?) {
        defaultAnalyticsReporterLogger.trace {
            "reportMetadata called - sessionType: $sessionType, metadata: ${metadata?.keys}"
        }
        buildMap {
            when (sessionType) {
                ReportingSessionType.APPLICATION -> {
                    metadata?.let {
                        putAll(it)
                        // The new app keys are merged into commonReportingData for good before it
                        // is sent, so later updateCommonReportingData calls send them again.
                        Pritenix.setMetadata(commonReportingData.apply {
                            putAll(this@buildMap)
                        })
                    } ?: Pritenix.flushMetadata()
                }
                ReportingSessionType.PLAYBACK -> {
                    metadata?.let {
                        defaultAnalyticsReporterLogger.trace {
                            "PLAYBACK metadata - adapter exists: ${exoPlayerPritenixAdapter != null}, isPlaybackInitialized: $isPlaybackInitialized"
                        }

                        commonPlaybackReportingData.apply {
                            putAll(it)
                        }

                        // With no adapter the data is only kept, and onRawPlayerReady sends it
                        // when it attaches one.
                        exoPlayerPritenixAdapter?.setCustomMetadata(commonPlaybackReportingData)

                        defaultAnalyticsReporterLogger.trace {
                            "reportMetadata called with  data: ${commonPlaybackReportingData.keys}"
                        }
                    } ?: run {
                        commonPlaybackReportingData.clear()
                        exoPlayerPritenixAdapter?.clearPlayerMetadata()
                        defaultAnalyticsReporterLogger.trace { "Cleared PLAYBACK metadata" }
                    }
                }
            }
        }
    }

    /**
     * Unlike reportMetadata, app metadata here is sent as given and is not merged into
     * commonReportingData. Playback metadata is merged into the local map, which is sent whole to
     * the adapter.
     */
    override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>) {
        when (sessionType) {
            ReportingSessionType.APPLICATION -> Pritenix.setMetadata(metadata)
            ReportingSessionType.PLAYBACK -> {
                commonPlaybackReportingData.apply {
                    putAll(metadata)
                }

                defaultAnalyticsReporterLogger.trace {
                    "PLAYBACK updateMetadata - adapter exists: ${exoPlayerPritenixAdapter != null}"
                }
                defaultAnalyticsReporterLogger.trace {
                    "updateMetadata called with  data: ${commonPlaybackReportingData.keys}"
                }

                exoPlayerPritenixAdapter?.setCustomMetadata(commonPlaybackReportingData)
            }
        }
    }

    /**
     * Detaches and drops the adapter, clears the active ad, and flushes metadata and contexts in
     * the SDK. isPlaybackInitialized, the player reference, the buffered events and the local
     * metadata maps are left unchanged.
     */
    override fun reset() {
        activeAd = null
        exoPlayerPritenixAdapter?.let {
            with(Pritenix) {
                removeContext(it)
            }
        }
        exoPlayerPritenixAdapter = null
        Pritenix.flushMetadata()
        Pritenix.clearContexts()
    }
}
