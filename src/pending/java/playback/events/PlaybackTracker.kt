package playback.events

import analytics.params.*
import app.ads.PlaybackState2
import logging.Logger2
import analytics.params.PlayerState.AdState
import analytics.params.PlayerState.ContentState
import statemachine.Transition
import timing.Clock
import tracking.model.*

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
    fun startAdBreak(sendEvent: (Event) -> Unit) {
        // Start new Ad Break
        sendEvent(createDefaultEvent(EventCode.AdBreakStart))
        // Called for its side effect: it opens the ad break session, or keeps one already open.
        adBreakSessionManager.getSession()
        onNewAdSessionRequested(adSessionManager.getSession().id)
    }

    fun onAdBufferStart(transition: Transition, sendEvent: (Event) -> Unit) {
        // Only buffering that interrupts a playing ad counts as a stall, and it is counted once
        // per buffer start.
        setIsStalling(prefStore, transition.oldState == AdState.AdPlaying.instance)
        if (isStalling(prefStore)) {
            incrementField(fluxData, FluxDataType.STALL_COUNT_ADS)
            sendEvent(createDefaultEvent(EventCode.StallStarted))
        }
        sendEvent(createDefaultEvent(EventCode.BufferStart))
    }

    fun endAdBreak(sendEvent: (Event) -> Unit) {
        // End Of Ad Break
        adBreakSessionManager.clearSession()
        sendEvent(createDefaultEvent(EventCode.AdBreakEnd))
        onAdBreakEnded()
    }

    private fun startAd(sendEvent: (Event) -> Unit, time: Long) {
        setIsAdStarted(prefStore, true)
        setIsPlayingAd(prefStore, true)
        incrementField(globalFlux, FluxDataType.NUMBER_OF_ADS_PLAYED)
        incrementField(fluxData, FluxDataType.NUMBER_OF_ADS_BREAK_PLAYED)
        sendEvent(createDefaultEvent(EventCode.PlaybackStartAd, time))
    }

    fun onAdBufferEnd(sendEvent: (Event) -> Unit) {
        // One timestamp is shared so BufferEnd and StallEnded carry the same time.
        val time = Clock.now()

        sendEvent(createDefaultEvent(EventCode.BufferEnd, time))

        if (isStalling(prefStore)) {
            sendEvent(createDefaultEvent(EventCode.StallEnded, time))
        }

        // Cleared only after StallEnded is decided, so the check above still sees the stall.
        setIsStalling(prefStore, false)
    }

    fun completeAd(sendEvent: (Event) -> Unit) {
        sendEvent(createDefaultEvent(EventCode.PlaybackCompletedAd))

        // Destroy ad session
        adSessionManager.clearSession()
        onAdComplete()

        setIsAdStarted(prefStore, false)
        setIsPlayingAd(prefStore, false)
        setIsAdLoaded(prefStore, false)
    }

    fun pauseAd(sendEvent: (Event) -> Unit) {
        // The guard keeps repeated pause calls from sending duplicate Pause events.
        if (!isAdPaused(prefStore)) {
            setIsAdPaused(prefStore, true)
            sendEvent(createDefaultEvent(EventCode.Pause))
            playbackEvents(PlaybackState2.PAUSE)
        }
    }

    fun resumeAd(sendEvent: (Event) -> Unit) {
        // The same time stamps PlaybackStartAd and Resume when the first resume also starts the
        // ad.
        val time = Clock.now()
        setAdPosUpdateTime(prefStore, time)
        // The first resume after an ad loads starts it. completeAd clears the flag so the next ad
        // starts again.
        if (!isAdStarted(prefStore)) {
            startAd(sendEvent, time)
        }
        if (isAdPaused(prefStore)) {
            setIsAdPaused(prefStore, false)
            sendEvent(createDefaultEvent(EventCode.Resume, time))
            playbackEvents(PlaybackState2.RESUME)
        }
    }

    fun skipAd(sendEvent: (Event) -> Unit) {
        sendEvent(createDefaultEvent(EventCode.AdSkip))
        onAdSkip()
    }

    fun onAdError(payload: HashMap<String, Any?>, sendEvent: (Event) -> Unit) {
        adSessionManager.clearSession()
        // Incremented before sumInto so the combined NUMBER_OF_ERRORS includes this error.
        incrementField(globalFlux, FluxDataType.NUMBER_OF_ERRORS_AD)
        sumInto(
            globalFlux,
            FluxDataType.NUMBER_OF_ERRORS,
            listOf(FluxDataType.NUMBER_OF_ERRORS_AD, FluxDataType.NUMBER_OF_ERRORS_CONTENT)
        )
        sendEvent(createDefaultEvent(EventCode.Error, payload = payload))
    }

    fun onContentBufferStart(transition: Transition, sendEvent: (Event) -> Unit) {
        setIsStalling(prefStore, transition.oldState == ContentState.ContentPlaying.instance)
        if (isStalling(prefStore)) {
            incrementField(fluxData, FluxDataType.STALL_COUNT_CONTENT)
            sendEvent(createEventForType(EventCode.StallStarted))
        }
        sendEvent(createEventForType(EventCode.BufferStart))
    }

    fun onContentBufferEnd(sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(createEventForType(EventCode.BufferEnd, time))
        if (isStalling(prefStore)) {
            sendEvent(createEventForType(EventCode.StallEnded, time))
        }
        setIsStalling(prefStore, false)
        // Buffering that ends before content has started is the initial load.
        if (!isCtStarted(prefStore)) {
            sendEvent(createEventForType(EventCode.MediaLoaded, time))
        }
        recordElapsed()
    }

    fun completeContent(sendEvent: (Event) -> Unit) {
        sendEvent(createEventForType(EventCode.PlaybackCompleted))
        playbackEvents(PlaybackState2.END)
    }

    fun onContentError(payload: HashMap<String, Any?>, sendEvent: (Event) -> Unit) {
        incrementField(globalFlux, FluxDataType.NUMBER_OF_ERRORS_CONTENT)
        sumInto(globalFlux, FluxDataType.NUMBER_OF_ERRORS, listOf(FluxDataType.NUMBER_OF_ERRORS_AD, FluxDataType.NUMBER_OF_ERRORS_CONTENT))
        sendEvent(createEventForType(EventCode.Error, metadataParam = payload))
        // The session is cleared only after the Error event is sent.
        contentSessionManager.clearSession()
    }

    fun requestContent(sendEvent: (Event) -> Unit) {
        // Any running session is closed first, so getSession below creates a fresh one. Lines 178
        // and 190 return that same session.
        stopContentPlayback(sendEvent)
        onNewContentSessionRequested(contentSessionManager.getSession().id)
        val session = contentSessionManager.getSession()
        metadata.restore(newParam(MetaDataKey.CONTENT_SESSION_ID, session.id))
        fluxData.putField(toFieldValue(FluxDataType.CONTENT_SESSION_START_TS_MS, session.time))

        // The event carries the count after incrementing, so the third request reports 3.
        setContentRequested(globalPrefStore, getContentRequested(globalPrefStore) + 1)

        sendEvent(
            createEventForType(
                EventCode.MediaRequest,
                fluxDataParam = mapOf(FluxDataType.NUM_REQUESTS_CONTENT.value to getContentRequested(globalPrefStore))
            )
        )
        Logger2.instance().d("Media Requested " + contentSessionManager.getSession().id + " ")

    }

    fun pauseContent(sendEvent: (Event) -> Unit) {
        if (!isCtPaused(prefStore)) {
            setIsCtPaused(prefStore, true)
            sendEvent(createEventForType(EventCode.Pause, Clock.now()))
        }
    }

    fun playContent(sendEvent: (Event) -> Unit) {
        // This runs once per content request, because stopContentPlayback resets isCtStarted.
        if (!isCtStarted(prefStore)) {
            setIsCtStarted(prefStore, true)
            val playHead = getPlayHead(prefStore)
            if (playHead != null && playHead == 0L) {
                setLastContentUpdateDuration(prefStore, Clock.now())
            }
            setContentPlayed(globalPrefStore, getContentPlayed(globalPrefStore) + 1)
            // The play head is reset here, so on the first play the read below stores 0.
            fluxData.putField(toFieldValue(FluxDataType.PLAY_HEAD_POSITION, 0L))
            val timeSinceRequest = getEventTimeSince(EventCode.MediaRequest)
            // With 8000 ms since MediaRequest, 5000 ms of ad breaks and 4000 ms of ad playback,
            // content startup is 3000 and total startup is 4000.
            val startupDurations = arrayOf<Pair<String, Long>>(
                MetaDataKey.STARTUP_DURATION_CONTENT_MS.value to timeSinceRequest - getTotalAdBreakTime(
                    prefStore
                ),
                MetaDataKey.STARTUP_DURATION_TOTAL_MS.value to timeSinceRequest - getTotalAdPlaybackTime(prefStore)
            )

            sendEvent(
                createEventForType(
                    EventCode.PlaybackStart,
                    metadataParam = mapOf(*startupDurations),
                    fluxDataParam = mapOf(FluxDataType.NUMBER_OF_VIDEOS_PLAYED.value to getContentPlayed(globalPrefStore))
                )
            )
        }
        setPlayHead(prefStore, (fluxData[FluxDataType.PLAY_HEAD_POSITION] as Long?) ?: 0L)
        sendEvent(createEventForType(EventCode.Playing))
        if (isCtPaused(prefStore)) {
            setIsCtPaused(prefStore, false)
            sendEvent(createEventForType(EventCode.Resume))
        }

        configStore.getConfig()?.let {
            val beatDuration = it.timeoutMillis
            // A heartbeat is scheduled only when none is pending, so repeated plays don't push it
            // back. With timeoutMillis 30000 it fires 30000 ms from now.
            if (getNextHeartBeatTime(prefStore) <= 0L) {
                setNextHeartBeatTime(prefStore, Clock.now() + beatDuration)
                setLastUpdateDuration(prefStore, false)
            }
        }
    }

    fun clearPlayheadPosition() {
        // With a null play head, playContent skips setting the last content update duration.
        setPlayHead(prefStore, null)
    }

    fun onReset() {
    }

    fun onAdSeekEnd(metadata: HashMap<String, Any?>, sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(createDefaultEvent(EventCode.SeekEnd, time, metadata))
    }

    fun onContentSeekEnd(metadata: HashMap<String, Any?>, sendEvent: (Event) -> Unit) {
        val time = Clock.now()
        sendEvent(createEventForType(EventCode.SeekEnd, time, metadata))
    }

    fun stopPlayback(sendEvent: (Event) -> Unit) {
        // Unlike stopContentPlayback, this always sends Stop, even without a session.
        contentSessionManager.clearSession()
        sendEvent(createEventForType(EventCode.Stop))
    }

    fun recordElapsed(time: Long = Clock.now()){
        val elapsed = time - getLastDurUpdateTime(prefStore)
        // Only elapsed times within 0..2000 ms count toward the duration metrics
        if (elapsed !in 0..2000) {
            ElapsedTimeLogger.logElapsed(elapsed)
        } else if (elapsed > 0) {
            when {
                getCurrentState(prefStore) == ContentState.ContentPaused.instance -> {
                    recordDurationMetrics(FluxDataType.PAUSE_DURATION_CONTENT_MS, elapsed, FluxDataType.PAUSE_DURATION_MS)
                }

                getCurrentState(prefStore) == AdState.AdPaused.instance -> {
                    recordDurationMetrics(FluxDataType.PAUSE_DURATION_ADS_MS, elapsed, FluxDataType.PAUSE_DURATION_MS)
                }

                getCurrentState(prefStore) == ContentState.ContentBuffering.instance -> {
                    if (isStalling(prefStore)) {
                        recordDurationMetrics(FluxDataType.STALL_DURATION_CONTENT_MS, elapsed, FluxDataType.STALL_DURATION_MS)
                    }
                    recordDurationMetrics(FluxDataType.BUFFER_DURATION_CONTENT_MS, elapsed, FluxDataType.BUFFER_DURATION_MS)
                }

                getCurrentState(prefStore) == ContentState.ContentBuffering.instance -> {
                    if (isStalling(prefStore)) {
                        recordDurationMetrics(FluxDataType.STALL_DURATION_ADS_MS, elapsed, FluxDataType.STALL_DURATION_MS)
                    }
                    recordDurationMetrics(FluxDataType.BUFFER_DURATION_ADS_MS, elapsed, FluxDataType.BUFFER_DURATION_MS)
                }
            }
        }
        // This is advanced even when elapsed was discarded, so a long gap is dropped once rather
        // than carried into the next interval.
        setLastDurUpdateTime(prefStore, time)
    }

    // Each duration is added to both the per-kind total and the aggregate total.
    private fun recordDurationMetrics(detailType: FluxDataType, durationMs: Long, aggregateType: FluxDataType) {
        addLong(fluxData, detailType, durationMs)
        addLong(fluxData, aggregateType, durationMs)
    }

    private fun stopContentPlayback(sendEvent: (Event) -> Unit) {
        // Stop is sent only when a session was actually running.
        if (contentSessionManager.hasSession()) {
            contentSessionManager.clearSession()
            sendEvent(createEventForType(EventCode.Stop))
        }
        // Reset regardless, so the next playContent sends PlaybackStart.
        setIsCtStarted(prefStore, false)
    }
}
