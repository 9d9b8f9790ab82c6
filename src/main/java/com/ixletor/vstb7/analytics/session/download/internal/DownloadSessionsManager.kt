/*
 * Turns offline download state changes from the download manager into analytics events for the
 * download sessions bound to each download id. The object registers itself as a listener when
 * first used. onDownloadStateChanged binds a session to the download id, then updateDownloadStates
 * compares the new state with the stored current and previous states, and
 * handleDownloadStateChange picks the event to send. reportDownloadSessionEvent fans each event
 * out to every reporter and throttles in-progress events per download for the New Relic reporter.
 * The session list and the three maps are state shared by all of these calls.
 */
package com.ixletor.vstb7.analytics.session.download.internal

import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState

internal object DownloadSessionsManager: DownloadManager.Listener {

    private const val DOWNLOAD_COMPLETE_PERCENTAGE = 100f
    /**
     * Zero means not loaded yet. It is read once from the first NewRelicConfiguration that has
     * reporting configs; if none has them it stays zero, and no progress event is dropped.
     */
    private var DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC = 0L

    private val downloadSessions: ArrayList<DownloadSession> = ArrayList()
    /**
     * Last seen state per download id; REMOVING is never stored here.
     */
    private val downloadsCurrentState: LinkedHashMap<String, DownloadState> = LinkedHashMap()
    /**
     * State a download had just before its latest change.
     */
    private val downloadsPreviousState: LinkedHashMap<String, DownloadState> = LinkedHashMap()

    /**
     * Time in ms of the last in-progress event sent per id; a missing entry counts as zero, so the
     * first one always passes.
     */
    private val progressEventReportingTimeMap: LinkedHashMap<String, Long> = LinkedHashMap()

    /**
     * If DownloadManager.instance is null, no listener is registered and no events arrive.
     */
    init {
        DownloadManager.instance?.addListener(this)
    }

    /**
     * Reuses the session whose id equals contentUrl; with null it reuses a session not yet bound.
     * Otherwise it adds a new STOPPED session.
     */
    internal fun newDownloadSession(contentUrl: String? = null) = downloadSessions.find {
        it.id == contentUrl
    } ?: DownloadSession(
        isAnalyticsSystemConnected = ApplicationSession.getInstance().isAnalyticsSystemConnected,
        configs = ApplicationSession.getInstance().configs,
        state = AnalyticsSession.State.STOPPED,
        logger = ApplicationSession.getInstance().logger).also { downloadSessions.add(it) }

    private fun updateDownloadStates(download: Download) {
        val id = download.id
        val state = download.state

        if (downloadsCurrentState.containsKey(id)) {//not first time
            // A repeated state sends only a progress event, and only while DOWNLOADING.
            if (downloadsCurrentState[id] == state) {// no new event
                if (download.state == DownloadState.DOWNLOADING)
                    reportDownloadSessionEvent(
                        id,
                        DownloadEvent.DOWNLOAD_INPROGRESS.event,
                        download.progressPercent
                    )
                return
            }
            // Saved before the overwrite so handleDownloadStateChange can still read both states.
            downloadsCurrentState[id]?.let {
                downloadsPreviousState[id] = it
            }
        } else {
            //First time
            if (state in arrayOf(
                    DownloadState.QUEUED,
                    DownloadState.DOWNLOADING,
                    DownloadState.STALE
                )
            )
                // Sent once, before any transition event, when a download is first seen in one of
                // these states.
                reportDownloadSessionEvent(id, DownloadEvent.DOWNLOAD_PREPARED.event, 0f)
        }
        handleDownloadStateChange(download)
        // Skipping REMOVING keeps the entry cleared by handleDownloadStateChange from coming back.
        if (state != DownloadState.REMOVING) downloadsCurrentState[id] = state
    }

    private fun handleDownloadStateChange(download: Download) {
        val id = download.id
        val state = download.state

        var event: DownloadEvent? = null

        when (state) {
            DownloadState.STALE -> {}
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> {
                // A stored PAUSED has just been copied into the previous state, so PAUSED to
                // DOWNLOADING sends DOWNLOAD_RESUMED. QUEUED to DOWNLOADING sends nothing. A first
                // sighting or any other stored state sends DOWNLOAD_STARTED.
                event = if (downloadsCurrentState[id] == DownloadState.QUEUED || downloadsCurrentState[id] == DownloadState.DOWNLOADING)
                    return
                else if (downloadsCurrentState[id] != DownloadState.PAUSED)
                    DownloadEvent.DOWNLOAD_STARTED
                else if (downloadsPreviousState[id] == DownloadState.PAUSED)
                    DownloadEvent.DOWNLOAD_RESUMED
                else return
            }
            DownloadState.PAUSED -> {
                event = DownloadEvent.DOWNLOAD_PAUSED
            }
            DownloadState.FAILED -> {
                event = DownloadEvent.DOWNLOAD_STOPPED
            }
            DownloadState.COMPLETED -> {
                event = DownloadEvent.DOWNLOAD_COMPLETED
            }

            DownloadState.REMOVING -> {
                // The previous state is the one just before REMOVING. A removal at 40% after
                // DOWNLOADING sends DOWNLOAD_STOPPED; a removal after COMPLETED, or at exactly
                // 100%, sends DOWNLOAD_DELETED.
                reportDownloadSessionEvent(id = id,
                    event = if(downloadsPreviousState[id] != DownloadState.COMPLETED && download.progressPercent != DOWNLOAD_COMPLETE_PERCENTAGE){
                        DownloadEvent.DOWNLOAD_STOPPED
                    }else{
                        DownloadEvent.DOWNLOAD_DELETED
                    }.event,
                    downloadPercentage = 0f)

                downloadsCurrentState.remove(id)
                downloadsPreviousState.remove(id)

                // Later events for this id reach no session until another session is bound to it.
                maybePurgeDeadDownloadSessions(id)
            }

            else -> {}
        }
        // STALE and REMOVING leave event null, so nothing more is sent here.
        event?.let {
            reportDownloadSessionEvent(id, it.event, 0f)
        }

    }

    /**
     * Only STARTED sessions with a matching id report, once per reporter each.
     */
    private fun reportDownloadSessionEvent(
        id: String,
        event: String,
        downloadPercentage: Float = 0f,
    ) {
        downloadSessions.forEach {

            if (it.state == AnalyticsSession.State.STARTED && it.id == id) {
                it.logger.debug { "Event: $event" }

                ApplicationSession.getInstance().analyticsReporters.forEach { reporter ->

                    if (reporter is NewRelicAnalyticsReporter) {
                        if (DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC == 0L) {
                            val config = ApplicationSession.getInstance().configs.filterIsInstance<NewRelicConfiguration>().firstOrNull()
                            config?.takeIf { it.newRelicEventReportingConfigs!= null} ?.run {
                                    DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC = newRelicEventReportingConfigs!!.downloadProgressReportingIntervalMs

                            }
                        }
                        if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                            val systemTimeMs = System.currentTimeMillis()
                            val lastReportedTs = progressEventReportingTimeMap[id] ?: 0L
                            // With an interval of 5000, a last send at 1000 and now at 4000, the
                            // gap of 3000 is too small. Only this reporter skips the event.
                            if (systemTimeMs - lastReportedTs < DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC) {
                                return@forEach
                            } else {
                                progressEventReportingTimeMap[id] = systemTimeMs
                            }


                        } else if (event == DownloadEvent.DOWNLOAD_STOPPED.event
                            || event == DownloadEvent.DOWNLOAD_COMPLETED.event
                            || event == DownloadEvent.DOWNLOAD_PAUSED.event
                            || event == DownloadEvent.DOWNLOAD_DELETED.event) {
                            // Resetting the timer lets the first progress event after a resume go
                            // out at once.
                            progressEventReportingTimeMap.remove(id)
                        }

                    }
                    // Each reporter gets its own copy of the session data; the percentage is added
                    // only to progress events.
                    val createdAttributes: MutableMap<String, Any?> = LinkedHashMap()
                    createdAttributes.putAll(it.downloadReportingData)
                    if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                        createdAttributes["download_percentage"] = downloadPercentage
                    }
                    reporter.reportEvent(event, createdAttributes)
                }
            }
        }
    }

    /**
     * Removes every session bound to this id.
     */
    private fun maybePurgeDeadDownloadSessions(id: String?) {
        val deadSessions = arrayListOf<DownloadSession>()
        downloadSessions.forEach { session ->
            if (id == session.id) {
                deadSessions.add(session)
            }
        }
         downloadSessions.removeAll(deadSessions)
    }


    /**
     * The newest unbound session is bound only when no session already has this id. States are
     * tracked even when no session exists.
     */
    override fun onDownloadStateChanged(download: Download) {
        downloadSessions.find {
            it.id == download.id
        } ?: downloadSessions.reversed().find {
            it.id == null
        }?.run {
            this.id = download.id
        }

        updateDownloadStates(download)

    }

}
