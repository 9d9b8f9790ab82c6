/*
 * Tracks the analytics for one playback and sends each event and metadata update to the reporters
 * held by ApplicationSession. start records the request, builds merged metadata and reports a
 * PLAYBACK_REQUEST event. interruptStart and interruptEnd switch between STARTED and INTERRUPTED,
 * and stop either reports an error event or resets sessions before ending in STOPPED. Conviva
 * calls go to a reporter owned by this session and created in start, while every other provider
 * uses the shared reporters. Most calls do nothing unless isAnalyticsSystemConnected is true and
 * state is the one the call expects, so start must run before metadata, player or stop calls take
 * effect.
 */
package com.ixletor.vstb7.analytics.session.playback

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.MediaRequest
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.pritenix.internal.PritenixAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.npaw.internal.NPAWAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsInterruptibleSession
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSessionMetadataPublisher
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.util.generateUUID
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player

/**
 * The state is public and mutable. start enters STARTED from any prior state, while each other
 * transition requires one specific state. configs decide whether a Conviva reporter is created and
 * which players get attached, but events and metadata go to the reporter list of
 * ApplicationSession.
 */
class PlaybackSession(
    override var isAnalyticsSystemConnected: Boolean, override var configs: List<AnalyticsReporter.Configuration>, override var state: AnalyticsSession.State, override var logger: Logger
) : AnalyticsInterruptibleSession<PlaybackRequest, Error, CustomEvent>, PlayerResolver, AnalyticsSessionMetadataPublisher {
    /**
     * Saved by start and read only by stop to build the error payload; stop does nothing while it
     * is null.
     */
    private var mediaRequest: MediaRequest? = null
    /**
     * Null unless start ran while configs listed CONVIVA; every Conviva call uses a safe call, so
     * without it Conviva reporting is skipped.
     */
    private var convivaAnalyticsReporter: ConvivaAnalyticsReporter? = null

    /**
     * Resumes only from INTERRUPTED, and the custom event is reported after the state is already
     * back to STARTED.
     */
    override fun interruptEnd(value: CustomEvent) {
        if (isAnalyticsSystemConnected) {
            when (state) {
                AnalyticsSession.State.INTERRUPTED -> {
                    state = AnalyticsSession.State.STARTED
                    reportCustomEvent(value)
                }

                else -> {
                    // Will not do anything if interruptStart was not called.
                }
            }
        }
    }

    /**
     * Only a STARTED session can be interrupted; while INTERRUPTED, addMetadata, attachPlayer and
     * stop are ignored until interruptEnd runs.
     */
    override fun interruptStart(value: CustomEvent) {
        if (isAnalyticsSystemConnected) {
            when (state) {
                AnalyticsSession.State.STARTED -> {
                    state = AnalyticsSession.State.INTERRUPTED
                    reportCustomEvent(value)
                }

                else -> {
                    // Will not do anything if the session hasn't started yet.
                    // Or if the session is in any other state, as state is only checked for "STARTED"
                }
            }
        }
    }

    override fun start(value: PlaybackRequest) {
        if (isAnalyticsSystemConnected) {
            // A new instance replaces any earlier one each time start runs with Conviva
            // configured; duplicate CONVIVA entries just create it again.
            configs.forEach {
                if (it.provider == AnalyticsReporter.Provider.CONVIVA) {
                    convivaAnalyticsReporter = ConvivaAnalyticsReporter()
                }
            }
            // Set without checking the previous state, so calling start again on a STARTED or
            // STOPPED session makes it STARTED once more.
            state = AnalyticsSession.State.STARTED
            mediaRequest = value
            val specificReportingData = mutableMapOf<String, Any?>()
            val metadataForReporters = mutableMapOf<String, String>()
            // Later puts overwrite equal keys, so this order sets precedence, with location
            // winning over userJourney, container, content and playbackSource. Example: content
            // "title"="A" and playbackSource "title"="B" leave "A" here.
            value.playbackSource?.data?.onEach { metadataForReporters[it.key] = it.value.toString() }
            value.content.data.onEach { metadataForReporters.put(it.key, it.value.toString()) }
            value.container?.data?.onEach { metadataForReporters.put(it.key, it.value.toString()) }
            value.userJourney?.data?.onEach { metadataForReporters.put(it.key, it.value.toString()) }
            value.location?.data?.onEach { metadataForReporters.put(it.key, it.value.toString()) }
            // Added last, so it overrides any source key of the same name; a new id is generated
            // on every start.
            metadataForReporters["playback_session_id"] = generateUUID()
            // Every reporter first gets null metadata. Only Pritenix and New Relic then receive
            // the merged map.
            reportMetadata(metadata = null)
            // Filtered from the reporters of ApplicationSession, not from configs.
            ApplicationSession.getInstance().analyticsReporters.filter { reporter ->
                (reporter.provider == AnalyticsReporter.Provider.PRITENIX || reporter.provider == AnalyticsReporter.Provider.NEWRELIC)
            }.forEach { analyticsReporter ->
                sendPlaybackMetadataToReporter(metadataForReporters, analyticsReporter)
            }

            // Values keep their original types here, and content goes in first, so in the clash
            // above playbackSource's "B" wins in the event data while the metadata map kept "A".
            specificReportingData.putAll(value.content.data)
            value.playbackSource?.let { specificReportingData.putAll(it.data) }
            value.container?.let { specificReportingData.putAll(it.data) }
            value.userJourney?.let { specificReportingData.putAll(it.data) }
            value.location?.let { specificReportingData.putAll(it.data) }

            // Reported only after all the metadata calls above have gone out.
            val eventName = PlaybackEvent.PLAYBACK_REQUEST.event
            logger.debug { "Event: $eventName" }
            reportEvent(eventName, specificReportingData)
        }
    }

    private fun reportCustomEvent(value: CustomEvent) {
        reportEvent(value.event, value.attributes)
    }

    /**
     * Walks the shared reporter list. For the CONVIVA provider the shared instance is skipped, and
     * the event goes to this session's reporter instead, or to no one if none was created.
     */
    private fun reportEvent(event: String, reportingData: Map<String, Any?>? = null) {
        ApplicationSession.getInstance().analyticsReporters.forEach {
            when (it.provider) {
                AnalyticsReporter.Provider.CONVIVA -> convivaAnalyticsReporter?.reportEvent(event, reportingData, ReportingSessionType.PLAYBACK)
                else -> it.reportEvent(event, reportingData, ReportingSessionType.PLAYBACK)
            }
        }
    }

    private fun reportMetadata(metadata: Map<String, String>?) {
        ApplicationSession.getInstance().analyticsReporters.forEach {
            sendPlaybackMetadataToReporter(metadata, it)
        }
    }

    /**
     * Uses the same Conviva routing as reportEvent, and a null map is passed straight through to
     * the reporter.
     */
    private fun sendPlaybackMetadataToReporter(
        metadata: Map<String, String>?, analyticsReporter: AnalyticsReporter
    ) {
        when (analyticsReporter.provider) {
            AnalyticsReporter.Provider.CONVIVA -> convivaAnalyticsReporter?.reportMetadata(ReportingSessionType.PLAYBACK, metadata)
            else -> analyticsReporter.reportMetadata(ReportingSessionType.PLAYBACK, metadata)
        }
    }

    /**
     * Unlike start, this sends the map to every reporter, Conviva included, and only while the
     * state is STARTED.
     */
    override fun addMetadata(metadata: Map<String, String>) {
        if (isAnalyticsSystemConnected) {
            when (state) {
                AnalyticsSession.State.STARTED -> {
                    reportMetadata(metadata)
                }

                else -> {
                    // Ignore, as a playback session has not started yet
                }

            }
        }
    }

    /**
     * Walks configs rather than the reporters of ApplicationSession. NPAW, Pritenix and New Relic
     * are reached through their class-level attachPlayer, and Conviva through this session's
     * instance.
     */
    override fun attachPlayer(player: Player) {
        if (isAnalyticsSystemConnected) {
            when (state) {
                AnalyticsSession.State.STARTED -> {
                    configs.forEach {
                        when (it.provider) {
                            AnalyticsReporter.Provider.CONVIVA -> convivaAnalyticsReporter?.attachPlayer(player)
                            AnalyticsReporter.Provider.NPAW -> NPAWAnalyticsReporter.attachPlayer(player)
                            AnalyticsReporter.Provider.PRITENIX -> PritenixAnalyticsReporter.attachPlayer(player)
                            AnalyticsReporter.Provider.NEWRELIC -> NewRelicAnalyticsReporter.attachPlayer(player)
                        }
                    }
                }

                else -> {
                    // Ignore, as a playback session has not started yet
                }
            }
        }
    }

    /**
     * Requires STARTED and a saved request, so stopping an interrupted, unstarted or already
     * stopped session does nothing and leaves the state unchanged.
     */
    override fun stop(error: Error?) {
        if (isAnalyticsSystemConnected && mediaRequest != null && state == AnalyticsSession.State.STARTED) {
            // With an error, this reports a PLAYBACK_ERROR event built from the parts of the
            // request and the error's hex code, message, context and internal error, and no
            // reporter is reset.
            if (error != null) {
                mediaRequest!!.let {
                    val playbackError = PlaybackError(
                        it.content,
                        it.playbackSource,
                        it.container,
                        it.userJourney,
                        it.location,
                        error.hexErrorCode(),
                        error.getErrorMessage(),
                        error.getContextDescription(),
                        error.getInternalError(),
                    )

                    val eventName = PlaybackEvent.PLAYBACK_ERROR.event
                    logger.debug { "Event: $eventName" }
                    reportEvent(eventName, playbackError.data)
                }
            } else {
                // Only a stop without an error resets the Conviva and NPAW playback sessions; the
                // other providers get no stop call here.
                convivaAnalyticsReporter?.resetPlaybackSession()
                NPAWAnalyticsReporter.resetPlaybackSession()
            }
            // Reached on both branches, so later interrupt, addMetadata, attachPlayer and stop
            // calls are ignored until start runs again.
            state = AnalyticsSession.State.STOPPED
        }
    }

    /**
     * Unlike addMetadata, this checks neither the connection nor the state, so it reaches the
     * reporters even before start or after stop.
     */
    override fun updateMetadata(metadata: Map<String, String>) {
        ApplicationSession.getInstance().analyticsReporters.forEach { reporter ->
            when (reporter.provider) {
                AnalyticsReporter.Provider.CONVIVA -> convivaAnalyticsReporter?.updateMetadata(ReportingSessionType.PLAYBACK, metadata)
                else -> reporter.updateMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
        }
    }
}
