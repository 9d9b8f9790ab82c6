package com.ixletor.vstb7.analytics.provider.conviva.internal

import app.analytics.AnalyticsHub
import app.analytics.ErrorSeverity
import app.analytics.VideoAnalytics
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.Content
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.User
import com.ixletor.vstb7.analytics.provider.conviva.shouldEnableReporting
import com.ixletor.vstb7.player.Player

/**
 * Constant for live stream type identification.
 */
private const val LIVE_STREAM_TYPE = "LIVE"

/**
 * Default increment and multiplication factor for monitoring counters in milliseconds.
 */
const val DEFAULT_COUNTER_INCREMENT_AND_MULTIPLICATION_FACTOR_MS = 1000

/**
 * Read by PeriodicThrottleFetcher: false until its first run, which skips the fetch that
 * initializeAnalyticsThrottling has just made.
 */
internal var shouldDoWork = false

/**
 * Reports to Conviva through [AnalyticsHub]. A playback session (one [VideoAnalytics]) starts at
 * PLAYBACK_REQUEST, unless the throttler's threshold for its stream type is 0, and ends at
 * [resetPlaybackSession]. Other session types go to the hub as app events.
 */
internal class ConvivaAnalyticsReporter : AnalyticsReporter {

    override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.CONVIVA

    private var videoAnalytics: VideoAnalytics? = null

    override fun reportEvent(event: String, reportingData: Map<String, Any?>?, sessionType: ReportingSessionType) {
        defaultAnalyticsReporterLogger.trace { "Report Event: $event > $reportingData" }
        when (sessionType) {
            ReportingSessionType.PLAYBACK -> when (event) {
                PlaybackEvent.PLAYBACK_REQUEST.event -> startPlaybackSession(reportingData)
                PlaybackEvent.PLAYBACK_ERROR.event -> videoAnalytics?.reportError(
                    reportingData?.get(PlaybackError.PLAYER_ERROR_MESSAGE).toString(), ErrorSeverity.FATAL
                )
                else -> videoAnalytics?.reportEvent(event)
            }
            ReportingSessionType.APPLICATION -> when (event) {
                ApplicationEvent.APP_FOREGROUND.event -> AnalyticsHub.reportAppForegrounded()
                ApplicationEvent.APP_BACKGROUND.event -> AnalyticsHub.reportAppBackgrounded()
                else -> AnalyticsHub.reportAppEvent(event, reportingData)
            }
        }
    }

    /**
     * The content metadata is the common reporting data, then the request's data (values as
     * strings, nulls left out), then Conviva's own keys.
     */
    private fun startPlaybackSession(reportingData: Map<String, Any?>?) {
        resetPlaybackSession()
        val isLive = reportingData?.get(Content.STREAM_TYPE)?.toString() == LIVE_STREAM_TYPE
        if (!shouldEnableReporting(
                isLive,
                ConvivaSessionManager.livePlaybackMonitorThreshold,
                ConvivaSessionManager.vodPlaybackMonitorThreshold,
            )
        ) {
            defaultAnalyticsReporterLogger.trace { "Conviva reporting disabled for this playback" }
            return
        }
        val metadata = mutableMapOf<String, Any?>()
        metadata.putAll(ConvivaSessionManager.commonReportingData.mapValues { it.value.toString() })
        reportingData?.forEach { (key, value) -> if (value != null) metadata[key] = value.toString() }
        metadata["Conviva.assetName"] = reportingData?.get(Content.CONTENT_NAME)?.toString() ?: "NA"
        metadata["Conviva.isLive"] = isLive
        metadata["Conviva.viewerId"] = ConvivaSessionManager.userId
            ?: ConvivaSessionManager.commonReportingData[User.USER_ID]?.toString() ?: "ANONYMOUS"
        videoAnalytics = AnalyticsHub.buildVideoAnalytics(ConvivaSessionManager.convivaConfig.appContext).also {
            it.setContentMetadata(metadata)
        }
    }

    /**
     * Gives the session the player's stream URL and its raw player.
     */
    fun attachPlayer(player: Player) {
        videoAnalytics?.apply {
            updateMetadata(mapOf("Conviva.streamUrl" to player.contentURL))
            setPlayer(player.rawPlayer)
        }
    }

    /**
     * Ends the playback session, if one is open.
     */
    fun resetPlaybackSession() {
        videoAnalytics?.apply {
            reportPlaybackEnded()
            release()
        }
        videoAnalytics = null
    }

    override fun reset() {
        resetPlaybackSession()
    }

    /**
     * APPLICATION metadata joins the common reporting data; playback metadata updates the open
     * session. A null map changes nothing.
     */
    override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>?) {
        metadata ?: return
        when (sessionType) {
            ReportingSessionType.APPLICATION -> ConvivaSessionManager.commonReportingData.putAll(metadata)
            ReportingSessionType.PLAYBACK -> videoAnalytics?.updateMetadata(metadata)
        }
    }

    override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>) {
        reportMetadata(sessionType, metadata)
    }
}
