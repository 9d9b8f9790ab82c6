/*
 * Turns content, ad and ad-break transitions into analytics events, each handed to the caller's
 * sendEvent, while keeping flags in prefStore and counters in fluxData and globalFlux. Three
 * SessionHolder instances track the content, ad and ad-break sessions: getSession creates one when
 * needed, clearSession drops it, and the callbacks are told new ids. Pause, start and stall flags
 * make repeated calls send one event and decide whether Stall, Resume or PlaybackStart events go
 * out. recordElapsed adds the time since its last call to pause, buffer or stall totals for the
 * current state.
 */
package playback.events

import analytics.params.*
import playback.support.PlaybackState2
import logging.Logger2
import app.ads.PlaybackState2.AdState
import app.ads.PlaybackState2.ContentState
import statemachine.Transition
import time.Clock
import pritenix.model.*
import pritenix.model.Event.EventCode
import pritenix.model.FluxData.FluxDataType
import pritenix.model.MetaData.MetaDataKey

/**
 * getEventTimeSince gives milliseconds since the last event of a code, which playContent uses for
 * startup durations.
 */
class PlaybackTracker(
    private val contentSessionManager: SessionHolder,
    private val adSessionManager: SessionHolder,
    private val adBreakSessionManager: SessionHolder,
    private val prefStore: ParamHolder,
    private val globalPrefStore: ParamHolder,
    private val configStore: ConfigRepository,
    private val fluxData: FieldStore,
    private val globalFlux: FieldStore,
    private val metadata: MetadataStore,
    private val onNewContentSessionRequested: (String) -> Unit,
    private val onNewAdSessionRequested: (String) -> Unit,
    private val onAdComplete: () -> Unit,
    private val onAdBreakEnded: () -> Unit,
    private val playbackEvents: (PlaybackState2) -> Unit,
    private val onAdSkip: () -> Unit,
    private val getEventTimeSince: (EventCode) -> Long
) {
    /**
     * Sends AdBreakStart, creates the break session if none exists, then reports the ad session
     * id, creating that session too if needed.
     */
    fun startAdBreak(sendEvent: (Event) -> Unit) {
        // Start new Ad Break
        sendEvent(EventCode.AdBreakStart.createDefaultEvent())
        adBreakSessionManager.getSession()
        onNewAdSessionRequested(adSessionManager.getSession().id)
    }

    /**
     * A buffer entered straight from AdPlaying is a stall: the flag is set, STALL_COUNT_ADS is
     * incremented and StallStarted precedes BufferStart. From any other state the flag is cleared.
     */
    fun onAdBufferStart(transition: Transition, sendEvent: (Event) -> Unit) {
        prefStore.setIsStalling(transition.oldState == AdState.AdPlaying)
        if (prefStore.isStalling()) {
            fluxData.incrementField(FluxDataType.STALL_COUNT_ADS)
            sendEvent(EventCode.StallStarted.createDefaultEvent())
        }
        sendEvent(EventCode.BufferStart.createDefaultEvent())
    }

    /**
     * The break session is cleared before AdBreakEnd and onAdBreakEnded, so the next startAdBreak
     * gets a fresh session.
     */
    fun endAdBreak(sendEvent: (Event) -> Unit) {
        // End Of Ad Break
        adBreakSessionManager.clearSession()
        sendEvent(EventCode.AdBreakEnd.createDefaultEvent())
        onAdBreakEnded()
    }

    /**
     * Reached only from resumeAd, which passes its timestamp so PlaybackStartAd carries the same
     * time as the ad position update.
     */
    private fun startAd(sendEvent: (Event) -> Unit, time: Long) {
        prefStore.setIsAdStarted(true)
        prefStore.setIsPlayingAd(true)
        globalFlux.incrementField(FluxDataType.NUMBER_OF_ADS_PLAYED)
        fluxData.incrementField(FluxDataType.NUMBER_OF_ADS_BREAK_PLAYED)
        sendEvent(EventCode.PlaybackStartAd.createDefaultEvent(time))
    }

    fun onAdBufferEnd(sendEvent: (Event) -> Unit) {
        // One timestamp is shared by BufferEnd and StallEnded so both report the same moment.
        val time = Clock.now()

        sendEvent(EventCode.BufferEnd.createDefaultEvent(time))

        if (prefStore.isStalling()) {
            sendEvent(EventCode.StallEnded.createDefaultEvent(time))
        }

        // Cleared after StallEnded is decided so the next buffer starts unflagged.
        prefStore.setIsStalling(false)
    }

    /**
     * Dropping the ad session makes the next getSession produce a new id, and resetting the
     * started flag makes the next resumeAd call startAd again.
     */
    fun completeAd(sendEvent: (Event) -> Unit) {
        sendEvent(EventCode.PlaybackCompletedAd.createDefaultEvent())

        // Destroy ad session
        adSessionManager.clearSession()
        onAdComplete()

        prefStore.setIsAdStarted(false)
        prefStore.setIsPlayingAd(false)
        prefStore.setIsAdLoaded(false)
    }

    /**
     * Guarded by the ad paused flag, so repeated pauses send one Pause and one
     * PlaybackState2.PAUSE.
     */
    fun pauseAd(sendEvent: (Event) -> Unit) {
        if (!prefStore.isAdPaused()) {
            prefStore.setIsAdPaused(true)
            sendEvent(EventCode.Pause.createDefaultEvent())
            playbackEvents(PlaybackState2.PAUSE)
        }
    }

    /**
     * Every call stamps the ad position update time. The ad is started whenever isAdStarted is
     * false, and Resume goes out only if the ad was paused.
     */
    fun resumeAd(sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        prefStore.setAdPosUpdateTime(time)
        if (!prefStore.isAdStarted()) {
            startAd(sendEvent, time)
        }
        if (prefStore.isAdPaused()) {
            prefStore.setIsAdPaused(false)
            sendEvent(EventCode.Resume.createDefaultEvent(time))
            playbackEvents(PlaybackState2.RESUME)
        }
    }

    fun skipAd(sendEvent: (Event) -> Unit) {
        sendEvent(EventCode.AdSkip.createDefaultEvent())
        onAdSkip()
    }

    /**
     * Clears the ad session first, increments the ad error count, then calls sumInto with
     * NUMBER_OF_ERRORS and both error counters before sending Error with the caller's payload.
     */
    fun onAdError(payload: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        adSessionManager.clearSession()
        globalFlux.incrementField(FluxDataType.NUMBER_OF_ERRORS_AD)
        globalFlux.sumInto(
            FluxDataType.NUMBER_OF_ERRORS,
            listOf(FluxDataType.NUMBER_OF_ERRORS_AD, FluxDataType.NUMBER_OF_ERRORS_CONTENT)
        )
        sendEvent(EventCode.Error.createDefaultEvent(metadata = payload))
    }

    /**
     * Content counterpart of onAdBufferStart: a stall only when leaving ContentPlaying, counted in
     * STALL_COUNT_CONTENT, with events from createEventForType.
     */
    fun onContentBufferStart(transition: Transition, sendEvent: (Event) -> Unit) {
        prefStore.setIsStalling(transition.oldState == ContentState.ContentPlaying)
        if (prefStore.isStalling()) {
            fluxData.incrementField(FluxDataType.STALL_COUNT_CONTENT)
            sendEvent(EventCode.StallStarted.createEventForType())
        }
        sendEvent(EventCode.BufferStart.createEventForType())
    }

    fun onContentBufferEnd(sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(EventCode.BufferEnd.createEventForType(time))
        if (prefStore.isStalling()) {
            sendEvent(EventCode.StallEnded.createEventForType(time))
        }
        prefStore.setIsStalling(false)
        // MediaLoaded is sent only before content has started, which requestContent resets, so it
        // marks the first load of each requested item.
        if (!prefStore.isCtStarted()) {
            sendEvent(EventCode.MediaLoaded.createEventForType(time))
        }
        // Runs after the stall flag is cleared, so this interval adds to buffer totals but never
        // to stall totals, even in ContentBuffering.
        recordElapsed()
    }

    fun completeContent(sendEvent: (Event) -> Unit) {
        sendEvent(EventCode.PlaybackCompleted.createEventForType())
        playbackEvents(PlaybackState2.END)
    }

    fun onContentError(payload: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        globalFlux.incrementField(FluxDataType.NUMBER_OF_ERRORS_CONTENT)
        globalFlux.sumInto(FluxDataType.NUMBER_OF_ERRORS, listOf(FluxDataType.NUMBER_OF_ERRORS_AD, FluxDataType.NUMBER_OF_ERRORS_CONTENT))
        sendEvent(EventCode.Error.createEventForType(metadata = payload))
        // Cleared only after the Error event is sent, unlike onAdError, which clears first.
        contentSessionManager.clearSession()
    }

    fun requestContent(sendEvent: (Event) -> Unit) {
        // Ends any current content session, sending Stop, so getSession below creates a fresh
        // session.
        stopContentPlayback(sendEvent)
        onNewContentSessionRequested(contentSessionManager.getSession().id)
        // The same session as above, since getSession returns the stored one until cleared.
        val session = contentSessionManager.getSession()
        metadata.restore(MetaDataKey.CONTENT_SESSION_ID.newParam(session.id))
        fluxData.putField(FluxDataType.CONTENT_SESSION_START_TS_MS toFieldValue session.time)

        // Running count across requests; for example, the third request sends NUM_REQUESTS_CONTENT
        // as 3.
        globalPrefStore.setContentRequested(globalPrefStore.getContentRequested() + 1)

        sendEvent(
            EventCode.MediaRequest.createEventForType(
                fluxData = hashMapOf<String, Any>(FluxDataType.NUM_REQUESTS_CONTENT.value to globalPrefStore.getContentRequested())
            )
        )
        Logger2.instance().d("Media Requested " + contentSessionManager.getSession().id + " ")

    }

    /**
     * One Pause per paused period; playContent clears the flag. Unlike pauseAd, no PlaybackState2
     * is reported.
     */
    fun pauseContent(sendEvent: (Event) -> Unit) {
        if (!prefStore.isCtPaused()) {
            prefStore.setIsCtPaused(true)
            sendEvent(EventCode.Pause.createEventForType(Clock.now()))
        }
    }

    fun playContent(sendEvent: (Event) -> Unit) {
        // The first play after requestContent marks content started, counts it, zeroes the
        // play-head field and sends PlaybackStart.
        if (!prefStore.isCtStarted()) {
            prefStore.setIsCtStarted(true)
            val playHead = prefStore.getPlayHead()
            // Only an exact stored 0 sets the update time; a null play head, as after
            // clearPlayheadPosition, skips it.
            if (playHead != null && playHead == 0L) {
                prefStore.setLastContentUpdateDuration(Clock.now())
            }
            globalPrefStore.setContentPlayed(globalPrefStore.getContentPlayed() + 1)
            fluxData.putField(FluxDataType.PLAY_HEAD_POSITION toFieldValue 0L)
            val timeSinceRequest = getEventTimeSince(EventCode.MediaRequest)
            // For example, 5000 ms since MediaRequest with 3000 ms total ad-break time and 2500 ms
            // total ad playback time gives 2000 for the content value and 2500 for the total
            // value.
            val startupDurations = arrayOf<Pair<String, Long>>(
                MetaDataKey.STARTUP_DURATION_CONTENT_MS.value to timeSinceRequest - prefStore.getTotalAdBreakTime(),
                MetaDataKey.STARTUP_DURATION_TOTAL_MS.value to timeSinceRequest - prefStore.getTotalAdPlaybackTime()
            )

            sendEvent(
                EventCode.PlaybackStart.createEventForType(
                    metadata = hashMapOf<String, Any>(*startupDurations),
                    fluxData = hashMapOf<String, Any>(FluxDataType.NUMBER_OF_VIDEOS_PLAYED.value to globalPrefStore.getContentPlayed())
                )
            )
        }
        // Runs on every play, copying the play-head field into prefStore, or 0 when it is absent.
        prefStore.setPlayHead(fluxData.get<Long>(FluxDataType.PLAY_HEAD_POSITION) ?: 0L)
        sendEvent(EventCode.Playing.createEventForType())
        // Resume follows Playing and is sent only if pauseContent set the flag.
        if (prefStore.isCtPaused()) {
            prefStore.setIsCtPaused(false)
            sendEvent(EventCode.Resume.createEventForType())
        }

        // Without a config no heartbeat time is scheduled.
        configStore.getConfig()?.let {
            val beatDuration = it.getHeartbeatIntervalMs()
            // A heartbeat is scheduled only when none is pending, so repeated plays don't push it
            // back. With a heartbeat interval of 30000 it fires 30000 ms from now.
            if (prefStore.getNextHeartBeatTime() <= 0L) {
                prefStore.setNextHeartBeatTime(Clock.now() + beatDuration)
                prefStore.setLastUpdateDuration(false)
            }
        }
    }

    /**
     * With a null play head the next first play skips setting the content update time.
     */
    fun clearPlayheadPosition() {
        prefStore.setPlayHead(null)
    }

    fun onReset() {
    }

    /**
     * The ad and content seek-end variants differ only in the event factory used; both stamp
     * SeekEnd with the current time and pass the caller's metadata.
     */
    fun onAdSeekEnd(metadata: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(EventCode.SeekEnd.createDefaultEvent(time, metadata = metadata))
    }

    fun onContentSeekEnd(metadata: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(EventCode.SeekEnd.createEventForType(time, metadata = metadata))
    }

    /**
     * Unlike stopContentPlayback, always sends Stop and leaves the content-started flag unchanged.
     */
    fun stopPlayback(sendEvent: (Event) -> Unit) {
        contentSessionManager.clearSession()
        sendEvent(EventCode.Stop.createEventForType())
    }

    fun recordElapsed(time: Long = Clock.now()){
        // time defaults to now, and the interval is measured from the stored last update time.
        val elapsed = time - prefStore.getLastDurUpdateTime()
        // Only elapsed times within 0..2000 ms count toward the duration metrics
        if (elapsed !in 0..2000) {
            // Negative intervals or those over 2000 ms go to ElapsedTimeLogger and feed no metric.
            ElapsedTimeLogger.logElapsed(elapsed)
        } else if (elapsed > 0) {
            // For example, 1500 ms in ContentBuffering while stalling adds 1500 to the content
            // stall, total stall, content buffer and total buffer fields. States not listed add
            // nothing.
            when {
                prefStore.getCurrentState() == ContentState.ContentPaused -> {
                    recordDurationMetrics(FluxDataType.PAUSE_DURATION_CONTENT_MS, elapsed, FluxDataType.PAUSE_DURATION_MS)
                }

                prefStore.getCurrentState() == AdState.AdPaused -> {
                    recordDurationMetrics(FluxDataType.PAUSE_DURATION_ADS_MS, elapsed, FluxDataType.PAUSE_DURATION_MS)
                }

                prefStore.getCurrentState() == ContentState.ContentBuffering -> {
                    if (prefStore.isStalling()) {
                        recordDurationMetrics(FluxDataType.STALL_DURATION_CONTENT_MS, elapsed, FluxDataType.STALL_DURATION_MS)
                    }
                    recordDurationMetrics(FluxDataType.BUFFER_DURATION_CONTENT_MS, elapsed, FluxDataType.BUFFER_DURATION_MS)
                }

                prefStore.getCurrentState() == AdState.AdBuffering -> {
                    if (prefStore.isStalling()) {
                        recordDurationMetrics(FluxDataType.STALL_DURATION_ADS_MS, elapsed, FluxDataType.STALL_DURATION_MS)
                    }
                    recordDurationMetrics(FluxDataType.BUFFER_DURATION_ADS_MS, elapsed, FluxDataType.BUFFER_DURATION_MS)
                }
            }
        }
        // Advanced even when the interval was discarded, so a long gap is not carried into the
        // next call.
        prefStore.setLastDurUpdateTime(time)
    }

    /**
     * Adds the same duration to the specific field and its combined field, so content and ad
     * pauses both feed PAUSE_DURATION_MS.
     */
    private fun recordDurationMetrics(detailType: FluxDataType, durationMs: Long, aggregateType: FluxDataType) {
        fluxData.addLong(detailType, durationMs)
        fluxData.addLong(aggregateType, durationMs)
    }

    /**
     * Stop is sent only if a content session exists, but the started flag is always reset so the
     * next playContent sends PlaybackStart.
     */
    private fun stopContentPlayback(sendEvent: (Event) -> Unit) {
        if (contentSessionManager.hasSession()) {
            contentSessionManager.clearSession()
            sendEvent(EventCode.Stop.createEventForType())
        }
        prefStore.setIsCtStarted(false)
    }
}
