/*
 * Turns player callbacks into analytics events and attaches current playback metrics to each one
 * before handing it to a TrackerImpl. Subclasses report playhead, duration, volume, rate, buffer
 * length and mute state through abstract members, and the base class turns them into flux data and
 * metadata. A StateMachine2 and a PlaybackTracker hub track playback and ad states, and their
 * transitions come back through sendEvent. Periodic timer updates arrive through onStateChanged
 * and are moved onto the main dispatcher. There they drive the heartbeat, the playhead flux, and
 * the milestone and qualified-view trackers, whose thresholds come from the ConfigRepository
 * config.
 */
package adapter

import app.di.inject
import app.errors.CoroutineErrorSource
import heartbeat.Heartbeat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger2
import milestone.MilestoneListener
import milestone.MilestoneTracker
import milestone.ProgressTracker
import milestone.QualifiedViewTracker
import pritenix.model.ConfigSource
import pritenix.model.Event
import pritenix.model.FluxData
import pritenix.model.EventKind
import pritenix.model.MetaData
import pritenix.model.newEvent
import org.koin.core.qualifier.named
import analytics.params.ConfigListener
import analytics.params.ConfigRepository
import analytics.params.MetadataStore
import analytics.params.ParamHolder
import analytics.params.adParams
import analytics.params.getHeartbeatCount
import analytics.params.isCtStarted
import analytics.params.isMuted
import analytics.params.isPlayingAd
import analytics.params.mediaParams
import analytics.params.playerParams
import analytics.params.setHeartbeatCount
import analytics.params.setIsAdLoaded
import analytics.params.setIsAdPaused
import analytics.params.setIsAdStarted
import analytics.params.setIsMuted
import pritenix.model.FluxData as fluxDataOf
import pritenix.model.MetaData as metaDataOf
import playback.events.HeartbeatListener
import playback.events.HeartbeatState
import playback.events.PlaybackTracker
import playback.events.SessionHolder
import statemachine.StateMachine2
import statemachine.StateMachineImpl
import statemachine.activeTime
import statemachine.installTransitions
import app.ads.PlaybackState2
import time.Clock
import playback.support.PlaybackState2 as DzPlaybackEvent
import playback.support.ValueHolder
import playback.support.PlaybackListener
import playback.support.safeDivideLong

/**
 * The constructor's tracker must be a TrackerImpl, because every holder is reached through
 * playerState(). The init block already calls playerState(), so any other Tracker fails during
 * construction with IllegalArgumentException.
 */
abstract class BaseAdapter2(private val baseContext: Tracker) : ConfigListener, HeartbeatListener,
    MilestoneListener {
    /**
     * Three states: null while the stream type is unknown, true for live and false for VOD. Null
     * suppresses STREAMING_TYPE, keeps progress listeners from getting a duration and skips
     * content milestone updates.
     */
    private var isLive: Boolean? = null

    private var adBreakStart: Long = 0
    private var playerWidth = 0

    private var playerHeight = 0

    /**
     * This injected store only receives the SDK version in sendEvent. Every other metadata write
     * goes through playerState().metadataHolder.
     */
    private val metadataHolder: MetadataStore by inject()


    /**
     * Supplies the coroutine scope used to move config, milestone and timer callbacks onto
     * Dispatchers.Main.
     */
    private val adHolder: CoroutineErrorSource by inject()
    private val sessionTracker: ConfigRepository by inject()
    /**
     * The playhead last sent to progress listeners, used to skip a notification when the position
     * has not moved.
     */
    private var lastPlayheadMs: Long = 0

    protected val isAdPlayingNow: Boolean
        get() {
            return counters.isPlayingAd()
        }

    /**
     * True while either ad session holder has an open session. onAdSkip clears timerB and
     * onDestroy clears both.
     */
    protected val isAdBreakActive: Boolean
        get() = timerA.hasSession() || timerB.hasSession()

    private val stateMachine: StateMachine2 by lazy {
            StateMachineImpl()
    }

    private val timerA: SessionHolder by lazy {
        SessionHolder()
    }

    private val timerB: SessionHolder by lazy {
        SessionHolder()
    }

    private val playerTimer: SessionHolder by lazy {
        SessionHolder()
    }

    /**
     * Per-adapter flags and heartbeat count. startNewContentSession and onDestroy clear it, which
     * also restarts the heartbeat numbering.
     */
    private val counters: ParamHolder by lazy { ParamHolder() }
    /**
     * Injected rather than created here, and passed on to the PlaybackTracker alongside the
     * per-adapter counters.
     */
    private val genericCounters: ParamHolder by inject(named("GLOBAL_PREF_MANAGER"))

    private val retryPolicy by lazy { SessionHolder() }


    /**
     * Receives state changes from onPlaybackEvent and progress from notifyPositionListeners, in
     * list order.
     */
    private val listeners = mutableListOf<PlaybackListener>()
    /**
     * adBreakQueue and adQueue take ad thresholds, while seekQueue and renditionQueue take content
     * thresholds, as set in updateThresholds.
     */
    private val adBreakQueue: ProgressTracker by lazy { MilestoneTracker() }
    private val seekQueue: ProgressTracker by lazy { MilestoneTracker() }
    private val renditionQueue: ProgressTracker by lazy { QualifiedViewTracker() }
    private val adQueue: ProgressTracker by lazy { QualifiedViewTracker() }
    /**
     * Created on first access, which happens in the init block through installTransitions. Its
     * callbacks are bound to this adapter.
     */
    private val eventHub: PlaybackTracker by lazy { createEventHub(this) }


    /**
     * Read from the tracker on first use of adId and cached after that.
     */
    private val contextIdHolder: String by lazy { baseContext.getId() }
    /**
     * Turns an ad milestone index crossed by adBreakQueue into a Milestone event carrying that
     * index as MILESTONE_PERCENT.
     */
    private val milestoneListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val map = hashMapOf<String, Any>().apply {
                put(MetaData.MetaDataKey.MILESTONE_PERCENT.value, index)
            }
            sendEvent(
                    Event.EventCode.Milestone.newEvent(
                            metadata = map
                    )
            )
        }
    }
    /**
     * Same payload as milestoneListener but attached to seekQueue, so content milestones produce
     * the same Milestone event shape.
     */
    private val milestoneCounterListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = hashMapOf<String, Any>(
                    MetaData.MetaDataKey.MILESTONE_PERCENT.value to index
            )
            sendEvent(
                    Event.EventCode.Milestone.newEvent(
                            metadata = data,
                    )
            )

        }
    }
    /**
     * Reports the qualified-view threshold crossed in renditionQueue as a QualifiedView event with
     * QUALIFIED_VIEW_SEC.
     */
    private val qualifiedViewListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = hashMapOf<String, Any>(
                    MetaData.MetaDataKey.QUALIFIED_VIEW_SEC.value to index
            )
            sendEvent(
                    Event.EventCode.QualifiedView.newEvent(
                            metadata = data,
                    )
            )
        }
    }
    /**
     * Counterpart of qualifiedViewListener for adQueue, used for ad qualified views.
     */
    private val qualifiedViewCounterListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = hashMapOf<String, Any>(
                    MetaData.MetaDataKey.QUALIFIED_VIEW_SEC.value to index
            )
            sendEvent(
                    Event.EventCode.QualifiedView.newEvent(
                            metadata = data,
                    )
            )
        }
    }
    /**
     * Each lambda is evaluated when Heartbeat calls it, so config changes and pause state are seen
     * without rebuilding it. The interval falls back to 0 when no config is present. onDestroy
     * sets this to null, and the safe calls in onTimerUpdate then stop any further ticks.
     */
    private var adTimers: Heartbeat? = Heartbeat(
            { sendHeartbeat() },
            { getAdConfigFromHolder()?.getHeartbeatIntervalMs() ?: 0L },
            { !isAdBreakActive },
            { isPaused })

    /**
     * Property initializers run before this block, so adTimers and the listener objects already
     * exist when they are registered here.
     */
    init {
        playerState().addListener(this)
        sessionTracker.addListener(this)
        adBreakQueue.addListener(milestoneListener)
        seekQueue.addListener(milestoneCounterListener)
        renditionQueue.addListener(qualifiedViewListener)
        adQueue.addListener(qualifiedViewCounterListener)
        // State transitions in the machine emit events through the hub, and each one is sent with
        // the same enrichment as a direct sendEvent call.
        stateMachine.installTransitions(eventHub) { event ->
            sendEvent(event)
        }

        // If a config is already cached, thresholds are applied now. Otherwise onConfigUpdated
        // applies them once a config arrives.
        sessionTracker.getConfig()?.let {
            startAdSession(it)
        }


    }


    /**
     * Invoked by the PlaybackTracker when an ad is skipped. It drops ad metadata, resets the ad
     * milestone trackers, clears the ad flags and ends the timerB session, so isAdBreakActive may
     * turn false.
     */
    private fun onAdSkip() {
        clearAdInfo()
        counters.setIsAdStarted(false)
        counters.setIsAdLoaded(false)
        counters.setIsAdPaused(false)
        timerB.clearSession()
    }

    /**
     * Shared by init and onConfigUpdated: thresholds are reloaded and the tracker flush interval
     * is set to 200.
     */
    private fun startAdSession(adBreakStart: ConfigSource) {
        updateThresholds(adBreakStart)
        playerTimer.let { playerState().setFlushInterval(200) }
    }

    /**
     * Refreshes duration and player-level flux values before every event. Totals are sums of the
     * parts; for example, 30000 content playing plus 5000 from activeTime() gives
     * PLAYBACK_DURATION 35000.
     */
    private fun addPlaybackDurations() {
        val playbackDuration = stateMachine.stateTime(PlaybackState2.ContentState.ContentPlaying)
        val adDuration = stateMachine.activeTime()
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PLAYBACK_DURATION_CONTENT_MS,
                        playbackDuration
                )
        )
        setFluxData(fluxDataOf(FluxData.FluxDataType.PLAYBACK_DURATION_ADS, adDuration))
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PLAYBACK_DURATION,
                        playbackDuration + adDuration
                )
        )

        // Pause time is kept per state, so content and ad pauses are read separately and then
        // added together for PAUSE_DURATION_MS.
        val pauseDurationContent = stateMachine.stateTime(PlaybackState2.ContentState.ContentPaused)
        val pauseDurationAd =
                stateMachine.stateTime(PlaybackState2.AdState.AdPaused)

        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PAUSE_DURATION_ADS_MS,
                        pauseDurationAd
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PAUSE_DURATION_CONTENT_MS,
                        pauseDurationContent
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PAUSE_DURATION_MS,
                        pauseDurationContent + pauseDurationAd
                )
        )

        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.VOLUME_LEVEL,
                        getVolumeLevel()
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.PLAYBACK_RATE,
                        getPlaybackRate()
                )
        )

        // Engagement is measured from the start time in ValueHolder, not from state-machine time.
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.ENGAGEMENT_DURATION,
                        elapsedSinceStart()
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.BUFFER_LENGTH_MS,
                        bufferLengthMs
                )
        )
    }

    protected abstract val bufferLengthMs: Long

    /**
     *  Milliseconds since engagement started, or 0 when no start time is known.
     */
    private fun elapsedSinceStart(): Long {
        // With a start of 1000 and Clock.now() at 4500, the result is 3500.
        return ValueHolder.value?.let {
            Clock.now() - it
        } ?: 0


    }


    /**
     * Called by the PlaybackTracker through a bound reference and passes each playback state
     * change on to every listener.
     */
    private fun onPlaybackEvent(event: DzPlaybackEvent) {
        for (listener in listeners) {
            listener.onStateChanged(event)
        }
    }

    protected abstract val isPaused: Boolean


    /**
     * Only notifies when the playhead differs from the last notified value. Two timer ticks at
     * 12000 produce one notification.
     */
    private fun notifyPositionListeners() {
        if (lastPlayheadMs != playheadMs) {
            for (listener in listeners) {
                // A duration is passed only for live streams. VOD and unknown stream types pass
                // null.
                listener.onProgress(playheadMs, if (isLive == true) durationAsDouble else null)
            }
            lastPlayheadMs = playheadMs
        }

    }

    /**
     * Get the current playhead position in milliseconds.
     *
     * @return The current playhead position in milliseconds.
     */
    protected abstract val playheadMs: Long


    protected abstract fun getVolumeLevel(): Int

    protected abstract fun getPlaybackRate(): Float

    protected abstract val durationAsDouble: Double


    /**
     * Called from onDestroy to drop the content request count and the videos-played count from the
     * request holder.
     */
    private fun resetRequestCounters() {
        val dropList = listOf(
                FluxData.FluxDataType.NUM_REQUESTS_CONTENT,
                FluxData.FluxDataType.NUMBER_OF_VIDEOS_PLAYED,
        )
        for (key in dropList) {
            playerState().requestHolder.remove(key)
        }
    }

    protected abstract val autoStart: Boolean

    protected abstract fun isMuted(): Boolean

    /**
     * An explicit event kind wins. Otherwise getDefaultMediaType decides, and when both are null
     * MEDIA_TYPE is not rewritten, so any earlier value stays in the store.
     */
    private fun putMediaType(mediaType: EventKind?) {
        val mType = mediaType ?: getDefaultMediaType()
        mType?.let {
            putMetadata(
                    metaDataOf(
                            MetaData.MetaDataKey.MEDIA_TYPE,
                            mType.value
                    )
            )
        }

    }

    protected abstract val playerName: String
    protected abstract val sdkVersion: String
    protected abstract val audioBitrate: Int

    /**
     * Both bitrates must be positive and different. Going from 3000 to 1500 sends "down", from
     * 1500 to 3000 sends "up", and a first rendition with no stored bitrate (0) sends nothing.
     */
    private fun addRenditionChange(bitrate: Int, lastBitrate: Int) {
        if (lastBitrate > 0 && bitrate > 0 && lastBitrate != bitrate) {
            sendEvent(
                    Event.EventCode.RenditionChange.newEvent(
                            metadata = hashMapOf<String, Any>(
                                    MetaData.MetaDataKey.ABS_SHIFT.value to if (lastBitrate > bitrate) "down" else "up"
                            )
                    )
            )
        }
    }


    /**
     * Called by the Heartbeat each time it fires and sends a Heartbeat event through sendEvent, so
     * heartbeats get the full metadata enrichment.
     */
    private fun sendHeartbeat() {
        with(
                counters
        ) {
            // Incremented before it is read, so the first heartbeat carries count 1.
            // counters.clear() on a new content session or destroy restarts the count.
            setHeartbeatCount(getHeartbeatCount() + 1)
        }
        // The count is read back after the increment, so the payload matches the stored counter.
        val map: HashMap<String, Any> = HashMap()
        map[MetaData.MetaDataKey.HEARTBEAT_COUNT.value] = counters.getHeartbeatCount()
        sendEvent(Event.EventCode.Heartbeat.newEvent(metadata = map))

    }

    /**
     * Unchecked typed read from the player flux holder. The caller chooses T, as updateRendition
     * does with Int.
     */
    private fun <T : Any> getPlayerValue(key: FluxData.FluxDataType): T? {
        return playerState().playerHolder.get(key)
    }

    /**
     * Hands the hub the session holders, both counter holders, the config repository and the three
     * tracker holders, plus callbacks into this adapter. The hub therefore drives content
     * sessions, ad cleanup and skips, and reads stored event times through the final lambda.
     */
    private fun createEventHub(contextRef: BaseAdapter2): PlaybackTracker {
        val updater = PlaybackTracker(
                timerA,
                timerB,
                playerTimer,
                counters,
                getCounterHolder(),
                sessionTracker,
                playerState().playerHolder,
                playerState().requestHolder,
                playerState().metadataHolder,
                contextRef::startNewContentSession,
                contextRef::onNewAdSessionRequested,
                contextRef::clearAdInfo,
                contextRef::onAdBreakEnded,
                contextRef::onPlaybackEvent,
                contextRef::onAdSkip,
                { contextRef.getEventTimeMs(it) },
        )
        return updater
    }

    private fun onNewAdSessionRequested(adId: String) {
        // A new ad session needs no extra work here.
    }

    /**
     * Returns the long that the tracker has stored for the given event code. It feeds the
     * TIME_SINCE_* flux values and the hub's time lambda.
     */
    private fun getEventTimeMs(it: Event.EventCode): Long {
        return this.playerState().getStoredLong(it)
    }

    private fun getCounterHolder(): ParamHolder {
        return genericCounters
    }

    /**
     * Writes one flux value per event code. Several keys read the same code (three use BufferStart
     * and two use StallStarted), so those keys always carry equal values.
     */
    private fun addAdTimeMetrics() {
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_AD_BREAK_START,
                        getEventTimeMs(Event.EventCode.AdBreakStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_AD_PAUSED,
                        getEventTimeMs(Event.EventCode.AdPause)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_AD_STARTED,
                        getEventTimeMs(Event.EventCode.PlaybackStartAd)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_STARTED,
                        getEventTimeMs(Event.EventCode.PlaybackStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_BUFFER_START,
                        getEventTimeMs(Event.EventCode.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_BUFFER_START_MS,
                        getEventTimeMs(Event.EventCode.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_LAST_BUFFER_START_CONTENT_MS,
                        getEventTimeMs(Event.EventCode.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_LAST_HEARTBEAT,
                        getEventTimeMs(Event.EventCode.Heartbeat)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_LAST_MILESTONE,
                        getEventTimeMs(Event.EventCode.Milestone)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_LAST_RENDITION_CHANGE,
                        getEventTimeMs(Event.EventCode.RenditionChange)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_LAST_STALL_START_CONTENT_MS,
                        getEventTimeMs(Event.EventCode.StallStarted)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_PAUSED,
                        getEventTimeMs(Event.EventCode.Pause)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_REQUESTED,
                        getEventTimeMs(Event.EventCode.MediaRequest)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_SEEK_START,
                        getEventTimeMs(Event.EventCode.SeekEnd)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.TIME_SINCE_STALL_START,
                        getEventTimeMs(Event.EventCode.StallStarted)
                )
        )
    }

    /**
     * Only runs while no ad is playing, so ads do not advance content milestones or content
     * qualified views.
     */
    private fun addBufferMetrics() {
        val bufferDuration = stateMachine.stateTime(PlaybackState2.ContentState.ContentPlaying)
        if (!counters.isPlayingAd()) {
            // Content milestones need a known finite duration, so they only advance when the
            // stream is known to be VOD. Live and unknown streams are skipped.
            isLive?.takeIf { it.not() }?.let {
                seekQueue.update(this.playheadMs, this.getDurationMs())
            }
            // Content playing time is divided by 1000 through safeDivideLong before it is compared
            // with the qualified-view thresholds.
            renditionQueue.update(safeDivideLong(bufferDuration, 1000), 0)
        }
    }

    protected abstract fun getDurationMs(): Long

    /**
     * Maps each config list to its tracker: content QV to renditionQueue, ad QV to adQueue,
     * content milestones to seekQueue and ad milestones to adBreakQueue.
     */
    private fun updateThresholds(config: ConfigSource) {
        config.getContentQv().let {
            renditionQueue.setThresholds(it)
        }
        config.getAdQv().let {
            adQueue.setThresholds(it)
        }
        config.getContentMilestones().let {
            seekQueue.setThresholds(it)
        }
        config.getAdMilestones().let {
            adBreakQueue.setThresholds(it)
        }
    }

    /**
     * The single access point to the tracker's holders and dispatch. It throws instead of
     * returning null when the base context is not a TrackerImpl.
     */
    private fun playerState(): TrackerImpl {
        return (baseContext as? TrackerImpl
                ?: throw IllegalArgumentException(
                        "DzAdapter requires a Internal Space Implementation instance."
                ))
    }

    /**
     * Get an identifier for this adapter.
     *
     * @return The adapter's identifier.
     */
    val adId: String
        get() = contextIdHolder

    /**
     * The ad check comes first, so ad playback reports Default even if content has started. With
     * neither flag set the result is null.
     */
    private fun getDefaultMediaType(): EventKind? {
        return if (counters.isPlayingAd()) EventKind.Default
        else if (counters.isCtStarted()) EventKind.Typed else null
    }

    /**
     * Called by the hub for each new content session. It clears player metadata, state-machine
     * times, player flux values and counters, then reloads thresholds from the cached config, if
     * any.
     */
    private fun startNewContentSession(configId: String) {
        clearPlayerMetadata()
        stateMachine.reset()
        playerState().playerHolder.clear()
        // Clearing counters here also resets the heartbeat count and the ad and mute flags.
        counters.clear()
        sessionTracker.getConfig()?.let {
            updateThresholds(it)
        }
    }

    /**
     * Called by the hub when an ad break ends and removes only the break id. The per-ad keys are
     * cleared separately by clearAdInfo.
     */
    internal open fun onAdBreakEnded() {
        playerState().metadataHolder.removeAll(listOf(MetaData.MetaDataKey.AD_BREAK_ID))
    }


    private fun getAdConfigFromHolder(): ConfigSource? {
        return sessionTracker.getConfig()
    }

    /**
     * Release the adapter from adapting.
     */
    open fun onDestroy() {
        // Set while the state machine is still running, before stateMachine.stop(), so the stop
        // transition is handled through the installed transitions.
        setState(
                PlaybackState2.ContentState.ContentStopped
        )
        // The tracker is notified before local timers, trackers and listeners are torn down.
        // playerState() is still used afterwards to remove request counters and this listener.
        baseContext.onDestroy()
        timerA.clearSession()
        timerB.clearSession()
        counters.clear()
        stateMachine.stop()
        adBreakQueue.removeListener(milestoneListener)
        seekQueue.removeListener(milestoneCounterListener)
        renditionQueue.removeListener(qualifiedViewListener)
        adQueue.removeListener(qualifiedViewCounterListener)
        adBreakQueue.reset()
        seekQueue.reset()
        renditionQueue.reset()
        adQueue.reset()
        eventHub.onReset()
        // Cancelled and set to null so later onTimerUpdate calls skip heartbeat ticking through
        // the safe calls.
        adTimers?.cancel()
        adTimers = null
        isLive = null
        adBreakStart = 0
        playerWidth = 0
        playerHeight = 0
        resetRequestCounters()
        listeners.clear()
        sessionTracker.removeListener(this)
        playerState().removeListener(this)
        Logger2.instance().info("Context destroyed")
    }

    /**
     * Muting always sends Mute, even if already muted. Unmute is sent only when the adapter was
     * muted and the subclass reports a positive volume, so an unmute at volume 0 is ignored.
     */
    protected open fun onMuteChanged(muted: Boolean) {
        val type: Event.EventCode
        if (muted) {
            counters.setIsMuted(true)
            type = Event.EventCode.Mute
        } else {
            if (!counters.isMuted() || getVolumeLevel() <= 0.0) return
            counters.setIsMuted(false)
            type = Event.EventCode.Unmute
        }
        sendEvent(type.newEvent())
    }

    /**
     * Runs on every sendEvent, so these values reflect the player at the moment of each event.
     * READY_STATE and AUTOSTART both come from autoStart, DEFAULT_MUTED and MUTED both from
     * isMuted(), and CONTROLS is always false.
     */
    open fun addPlayerMetadata(){
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.READY_STATE,
                        autoStart
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.PLAYER_NAME,
                        playerName
                )
        )
        // Written only once setLive has been called. Until then STREAMING_TYPE is left as it is.
        isLive?.apply {
            putMetadata(
                    metaDataOf(MetaData.MetaDataKey.STREAMING_TYPE,
                            if (this) "Live" else "VOD"

                    )
            )
        }
        // Integer division to seconds: 125999 ms becomes 125.
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.DURATION,
                        getDurationMs() / 1000
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.DEFAULT_MUTED,
                        isMuted()
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.MUTED,
                        isMuted()
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.AUTOSTART,
                        autoStart
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.CONTROLS,
                        false
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.PLAYER_HEIGHT,
                        playerHeight
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.PLAYER_WIDTH,
                        playerWidth
                )
        )
        // Writes back the value already in the store. putMetadataValue skips null, so ORIENTATION
        // stays absent after clearPlayerMetadata until something else stores it.
        putMetadataValue(
                MetaData.MetaDataKey.ORIENTATION, playerState().metadataHolder.get(
                MetaData.MetaDataKey.ORIENTATION
        )
        )
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.PLAYBACK_RATE_DEFAULT,
                        getPlaybackRate()
                )
        )
        // CASTING defaults to false when nothing is stored.
        putMetadataValue(
                MetaData.MetaDataKey.CASTING,
                playerState().metadataHolder.get(
                        MetaData.MetaDataKey.CASTING
                ) ?: false
        )
    }

    /**
     * The order matters: the hub records elapsed time first, then the playhead flux is written,
     * the heartbeat is ticked and rescheduled, milestone and qualified-view progress is updated,
     * and progress listeners are notified last.
     */
    open fun onTimerUpdate() {
        eventHub.recordElapsed()
        addPlayHeadPosition()
        adTimers?.tick()
        adTimers?.reschedule()
        addBufferMetrics()
        notifyPositionListeners()
    }

    /**
     * Playhead in whole seconds, divided by 1000 through safeDivideLong.
     */
    private fun addPlayHeadPosition() {
        setFluxData(fluxDataOf(FluxData.FluxDataType.PLAY_HEAD_POSITION, safeDivideLong(playheadMs, 1000)))
    }

    /**
     * Ignores the update if any dimension or the bitrate is 0. A height of 720 gives the rendition
     * name "720p".
     */
    fun updateRendition(width: Int, height: Int, bitrate: Int) {
        if (width == 0 || height == 0 || bitrate == 0) return
        // Read before BITRATE is overwritten below, because addRenditionChange needs the previous
        // value to compare.
        val lastBitrate =
                getPlayerValue<Int>(FluxData.FluxDataType.BITRATE) ?: 0
        setFluxData(fluxDataOf(FluxData.FluxDataType.RENDITION_HEIGHT, height))
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.RENDITION_NAME,
                        "${height}p"
                )
        )
        setFluxData(fluxDataOf(FluxData.FluxDataType.RENDITION_WIDTH, width))
        setFluxData(fluxDataOf(FluxData.FluxDataType.BITRATE, bitrate))
        setFluxData(fluxDataOf(FluxData.FluxDataType.RENDITION_VIDEO_BITRATE_KBPS, bitrate))
        setFluxData(
                fluxDataOf(
                        FluxData.FluxDataType.RENDITION_AUDIO_BITRATE_KBPS,
                        audioBitrate
                )
        )
        addRenditionChange(bitrate, lastBitrate)
    }

    /**
     * Called by the hub and by onAdSkip. It removes the per-ad metadata and resets both ad
     * trackers.
     */
    internal open fun clearAdInfo() {
        playerState().metadataHolder.removeAll(
                listOf(
                        MetaData.MetaDataKey.AD_ID,
                        MetaData.MetaDataKey.AD_POSITION,
                        MetaData.MetaDataKey.AD_TIME_OFFSET,
                        MetaData.MetaDataKey.AD_SYSTEM,
                        MetaData.MetaDataKey.AD_CLICK_URL,
                        MetaData.MetaDataKey.AD_DURATION_SEC,
                        MetaData.MetaDataKey.AD_CREATIVE_ID,
                        MetaData.MetaDataKey.AD_PARTNER,
                        MetaData.MetaDataKey.AD_SESSION_ID,
                )
        )
        // The ad trackers are reset and then given fresh ad thresholds, so the next ad counts
        // milestones from zero. Without a cached config they stay reset with no thresholds.
        adBreakStart = 0
        adBreakQueue.reset()
        adQueue.reset()
        (getAdConfigFromHolder())?.let {
            adBreakQueue.setThresholds(it.getAdMilestones())
            adQueue.setThresholds(it.getAdQv())

        }
    }

    /**
     * A level of 0 counts as mute and any other level as a possible unmute. VolumeChange is sent
     * after the mute handling in both cases.
     */
    protected open fun onVolumeChanged(volumeLevel: Long) {
        onMuteChanged(volumeLevel == 0L)
        sendEvent(Event.EventCode.VolumeChange.newEvent())
    }

    /**
     * Delegates entirely to the tracker's clear().
     */
    fun flush() {
        baseContext.clear()
    }

    /**
     * Removes most keys written by addPlayerMetadata plus MEDIA_TYPE. PLAYER_NAME,
     * PLAYBACK_RATE_DEFAULT and PLAYER_VERSION are not in the list and survive a new content
     * session.
     */
    open fun clearPlayerMetadata() {
        playerState().metadataHolder.removeAll(
                listOf(
                        MetaData.MetaDataKey.MEDIA_TYPE,
                        MetaData.MetaDataKey.READY_STATE,
                        MetaData.MetaDataKey.STREAMING_TYPE,
                        MetaData.MetaDataKey.DURATION,
                        MetaData.MetaDataKey.DEFAULT_MUTED,
                        MetaData.MetaDataKey.MUTED,
                        MetaData.MetaDataKey.AUTOSTART,
                        MetaData.MetaDataKey.CONTROLS,
                        MetaData.MetaDataKey.CASTING,
                        MetaData.MetaDataKey.PLAYER_HEIGHT,
                        MetaData.MetaDataKey.PLAYER_WIDTH,
                        MetaData.MetaDataKey.ORIENTATION,
                )
        )
    }

    /**
     * Every event passes through here. The SDK version, media type, player metadata and flux
     * values are refreshed first, then the stored metadata is copied into the event, and the event
     * is dispatched last.
     */
    fun sendEvent(event: Event) {
        runCatching {
            // Written to the injected MetadataStore rather than through playerState().
            metadataHolder.restore(
                    metaDataOf(
                            MetaData.MetaDataKey.DZ_SDK_VERSION,
                            sdkVersion
                    )
            )
            putMediaType(event.kind)
            // metrics available from player

            addPlayerMetadata()

            // Add timer values

            addPlaybackDurations()

            // Add time since event values
            addAdTimeMetrics()

            // copy stored metadata into the event
            addStoredMetadata(event)

            // hand the event to the tracker
            playerState().dispatchEvent(event)


        }.onFailure {
            // Any exception stops the remaining steps. Since dispatch is the last step, a failure
            // earlier on means the event is logged as an error and not dispatched.
            Logger2.instance().error(it.message ?: "Unable to calculate stamps${it.message}")
        }

    }

    /**
     * The stored metadata is split into player, media and ad groups. putAll overwrites any keys
     * the event already carried in those maps.
     */
    private fun addStoredMetadata(event: Event) {
        event.playerMetadata.putAll(playerState().metadataHolder.playerParams())
        event.videoMetadata.putAll(playerState().metadataHolder.mediaParams())
        event.adMetadata.putAll(playerState().metadataHolder.adParams())
    }

    /**
     * Stores a flux value in the player holder. Values are read from there by getPlayerValue and
     * by the tracker, not sent immediately.
     */
    fun setFluxData(fd: FluxData) {
        playerState().playerHolder.putField(fd)
    }

    /**
     * Goes straight to the tracker's track(), so custom events skip the metadata and flux
     * enrichment done in sendEvent.
     */
    fun sendCustomEvent(name: String, payload: Map<String, Any?>) {
        baseContext.track(name, payload)
    }

    /**
     * Set the stream type.
     *
     * @param isLive The stream type (Live : true / Vod : false).
     */
    protected fun setLive(isLive: Boolean) {
        // The qualified reference is needed because the parameter has the same name as the field.
        this@BaseAdapter2.isLive = isLive
    }

    /**
     * A null value is ignored, leaving any existing entry for that key in place.
     */
    protected fun putMetadataValue(type: MetaData.MetaDataKey, o1: Any?) {
        val store = playerState().metadataHolder
        o1?.let {
            store.restore(MetaData(type, it))
        }
    }

    /**
     * Overwrites the stored entry for the key through the tracker's metadata holder.
     */
    protected fun putMetadata(md: MetaData) {
       playerState().metadataHolder.restore(md)

    }

    /**
     * Passed straight to the tracker without going through the adapter's metadata store.
     */
    fun setCustomMetadata(metadata: Map<String, Any>) {
        baseContext.setMetadata(metadata)

    }

    /**
     * Runs on Dispatchers.Main, so threshold changes happen on the same dispatcher as timer
     * updates and milestone events.
     */
    override fun onConfigUpdated(config: ConfigSource) {
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            startAdSession(config)
        }

    }

    /**
     * Only stored here. The size is published through PLAYER_WIDTH and PLAYER_HEIGHT the next time
     * addPlayerMetadata runs, which happens inside sendEvent.
     */
    fun setPlayerSize(width: Int, height: Int) {
        playerWidth = width
        playerHeight = height
    }

    override fun onMilestone(index: Int) {
        // An index of 0 produces no event.
        if (index == 0) return
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            val map = hashMapOf<String, Any>().apply {
                put(MetaData.MetaDataKey.MILESTONE_PERCENT.value, index)
            }
            sendEvent(
                    Event.EventCode.Milestone.newEvent(
                            metadata = map
                    )
            )

        }
    }

    /**
     * PLAYER_VERSION is not removed by clearPlayerMetadata, so it persists across content
     * sessions.
     */
    fun setPlayerVersion(versionName: String) {
        putMetadata(
                metaDataOf(
                        MetaData.MetaDataKey.PLAYER_VERSION,
                        versionName
                )
        )
    }

    /**
     * The HeartbeatState value is not used. Each callback only schedules onTimerUpdate on
     * Dispatchers.Main.
     */
    override fun onStateChanged(state: HeartbeatState) {
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            onTimerUpdate()

        }
    }


    protected fun setState(
            state: PlaybackState2,
            payload: HashMap<String, Any> = hashMapOf()
    ) {
        // A failure from the state machine is logged and not rethrown, so subclasses can call this
        // from player callbacks without handling errors.
        runCatching {
            stateMachine.setState(state, payload)
        }.onFailure {
            Logger2.instance().error(it.message ?: "Unable to set state${it.message}")
        }

    }

}
