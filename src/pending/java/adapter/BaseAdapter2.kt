package adapter

import di.inject
import app.errors.CoroutineErrorSource
import heartbeat.Heartbeat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.logger
import milestone.MilestoneListener
import milestone.MilestoneTracker
import milestone.ProgressTracker
import milestone.QualifiedViewTracker
import pritenix.model.ConfigSource
import pritenix.model.Event
import pritenix.model.FluxData
import model.MediaType
import pritenix.model.MetaData
import model.newEvent
import org.koin.core.qualifier.named
import analytics.params.ConfigListener
import analytics.params.ConfigRepository
import analytics.params.MetadataStore
import analytics.params.ParamHolder
import params.adBreakStarted
import params.adMetadataOf
import params.adPaused
import params.adStarted
import params.fluxDataOf
import params.heartbeatCount
import params.isAdPlaying
import params.isContentPlaying
import params.metaDataOf
import params.muted
import params.playerMetadataOf
import params.videoMetadataOf
import playback.EventHub
import playback.events.PlaybackTracker
import playback.TimerState
import playback.TimerStateListener
import playback.events.SessionHolder
import statemachine.StateMachine2
import statemachine.StateMachineImpl
import statemachine.adPlaybackDuration
import statemachine.observe
import analytics.params.PlayerState
import time.Clock
import utils.DzPlaybackEvent
import utils.EngagementClock
import playback.support.PlaybackListener
import utils.with

/**
 * Base for player adapters: turns the player state supplied by subclasses (playhead, duration,
 * volume, rate, pause state) into tracked events. The constructor registers with the tracker and
 * config repository, and onDestroy undoes this. The tracker passed in must be a TrackerImpl, or
 * every playerState() call throws IllegalArgumentException.
 */
abstract class BaseAdapter2(private val baseContext: Tracker) : ConfigListener, TimerStateListener,
    MilestoneListener {
    private var isLive: Boolean? = null

    private var adBreakStart: Long = 0
    private var playerWidth = 0

    private var playerHeight = 0

    private val metadataHolder: MetadataStore by inject()


    private val adHolder: CoroutineErrorSource by inject()
    private val sessionTracker: ConfigRepository by inject()
    private var lastPlayheadMs: Long = 0

    protected val isAdPlayingNow: Boolean
        get() {
            return counters.isAdPlaying
        }

    /**
     * An ad break counts as active while either of the two ad trackers is running.
     */
    protected val isAdBreakActive: Boolean
        get() = timerA.isRunning() || timerB.isRunning()

    private val stateMachine: StateMachine2 by lazy {
            StateMachineImpl()
    }

    private val timerA: PlaybackTracker by lazy {
        PlaybackTracker()
    }

    private val timerB: PlaybackTracker by lazy {
        PlaybackTracker()
    }

    private val playerTimer: PlaybackTracker by lazy {
        PlaybackTracker()
    }

    private val counters: ParamHolder by lazy { ParamHolder() }
    private val genericCounters: ParamHolder by inject(named("GLOBAL_PREF_MANAGER"))

    private val retryPolicy by lazy { SessionHolder() }


    private val listeners = mutableListOf<PlaybackListener>()
    private val adBreakQueue: ProgressTracker by lazy { MilestoneTracker() }
    private val seekQueue: ProgressTracker by lazy { MilestoneTracker() }
    private val renditionQueue: ProgressTracker by lazy { QualifiedViewTracker() }
    private val adQueue: ProgressTracker by lazy { QualifiedViewTracker() }
    private val eventHub: EventHub by lazy { createEventHub(this) }


    /**
     * Lazy, so the tracker id is read once on first access and later changes to it are not seen.
     */
    private val contextIdHolder: String by lazy { baseContext.id }
    private val milestoneListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val map = hashMapOf<String, Any>().apply {
                put(MetaData.Type.MILESTONE_PERCENT.key, index)
            }
            sendEvent(
                    Event.Type.Milestone.newEvent(
                            data = map
                    )
            )
        }
    }
    private val milestoneCounterListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = mapOf(
                    MetaData.Type.MILESTONE_PERCENT.key to index
            )
            sendEvent(
                    Event.Type.Milestone.newEvent(
                            data = data,
                    )
            )

        }
    }
    private val qualifiedViewListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = mapOf(
                    MetaData.Type.QUALIFIED_VIEW_SEC.key to index
            )
            sendEvent(
                    Event.Type.QualifiedView.newEvent(
                            data = data,
                    )
            )
        }
    }
    private val qualifiedViewCounterListener = object : MilestoneListener {
        override fun onMilestone(index: Int) {
            val data = mapOf(
                    MetaData.Type.QUALIFIED_VIEW_SEC.key to index
            )
            sendEvent(
                    Event.Type.QualifiedView.newEvent(
                            data = data,
                    )
            )
        }
    }
    /**
     * Heartbeat callbacks: send one heartbeat, give the interval from the stored config (0 ms when
     * no config is stored), and two conditions built from isAdBreakActive and isPaused. onDestroy
     * sets this to null, so later timer calls become no-ops through ?.
     */
    private var adTimers: Heartbeat? = Heartbeat(
            { sendHeartbeat() },
            { getAdConfigFromHolder()?.heartbeatIntervalMs ?: 0L },
            { !isAdBreakActive },
            { isPaused })

    /**
     * Listeners are attached before the state machine is observed. A config that is already stored
     * applies its thresholds here without waiting for onConfigSaved.
     */
    init {
        playerState().register(this)
        sessionTracker.addListener(this)
        adBreakQueue.addListener(milestoneListener)
        seekQueue.addListener(milestoneCounterListener)
        renditionQueue.addListener(qualifiedViewListener)
        adQueue.addListener(qualifiedViewCounterListener)
        // Every event the state machine emits through the hub goes through sendEvent, so it
        // carries the same metadata as direct events.
        stateMachine.observe(eventHub) { event ->
            sendEvent(event)
        }

        sessionTracker.getConfig()?.let {
            startAdSession(it)
        }


    }


    private fun onAdSkip() {
        clearAdInfo()
        counters.adStarted = false
        counters.adBreakStarted = false
        counters.adPaused = false
        timerB.stop()
    }

    private fun startAdSession(adBreakStart: ConfigSource) {
        updateThresholds(adBreakStart)
        // The let receiver is not used; this only asks the tracker to schedule updates with the
        // value 200.
        playerTimer.let { playerState().scheduleUpdate(200) }
    }

    private fun addPlaybackDurations() {
        // Total playback is content plus ads, e.g. 60000 content and 15000 ad gives 75000.
        val playbackDuration = stateMachine.durationIn(PlayerState.Content.Playing)
        val adDuration = stateMachine.adPlaybackDuration()
        setFluxData(
                fluxDataOf(
                        FluxData.Type.PLAYBACK_DURATION_CONTENT_MS,
                        playbackDuration
                )
        )
        setFluxData(fluxDataOf(FluxData.Type.PLAYBACK_DURATION_ADS, adDuration))
        setFluxData(
                fluxDataOf(
                        FluxData.Type.PLAYBACK_DURATION,
                        playbackDuration + adDuration
                )
        )

        // Total pause time is summed the same way from the content and ad paused states.
        val pauseDurationContent = stateMachine.durationIn(PlayerState.Content.Paused)
        val pauseDurationAd =
                stateMachine.durationIn(PlayerState.Ad.Paused)

        setFluxData(
                fluxDataOf(
                        FluxData.Type.PAUSE_DURATION_ADS_MS,
                        pauseDurationAd
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.PAUSE_DURATION_CONTENT_MS,
                        pauseDurationContent
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.PAUSE_DURATION_MS,
                        pauseDurationContent + pauseDurationAd
                )
        )

        setFluxData(
                fluxDataOf(
                        FluxData.Type.VOLUME_LEVEL,
                        getVolumeLevel()
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.PLAYBACK_RATE,
                        getPlaybackRate()
                )
        )

        setFluxData(
                fluxDataOf(
                        FluxData.Type.ENGAGEMENT_DURATION,
                        elapsedSinceStart()
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.BUFFER_LENGTH_MS,
                        bufferLengthMs
                )
        )
    }

    protected abstract val bufferLengthMs: Long

    /**
     *  Milliseconds since engagement started, or 0 when no start time is known.
     */
    private fun elapsedSinceStart(): Long {
        // E.g. a start at 5000 and now at 12000 give 7000.
        return EngagementClock.startTimeMs()?.let {
            Clock.now() - it
        } ?: 0


    }


    private fun onPlaybackEvent(event: DzPlaybackEvent) {
        for (listener in listeners) {
            listener.onPlaybackEvent(event)
        }
    }

    protected abstract val isPaused: Boolean


    private fun notifyPositionListeners() {
        // Listeners are told only when the playhead moved since the last notification. Duration is
        // passed only for live streams, and null for VOD or while isLive is still unknown.
        if (lastPlayheadMs != playheadMs) {
            for (listener in listeners) {
                listener.onPlayheadUpdate(playheadMs, if (isLive == true) durationAsDouble else null)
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
     * Only these two request counters are dropped; other request values stay.
     */
    private fun resetRequestCounters() {
        val dropList = listOf(
                FluxData.Type.NUM_REQUESTS_CONTENT,
                FluxData.Type.NUMBER_OF_VIDEOS_PLAYED,
        )
        for (key in dropList) {
            playerState().requestHolder.remove(key)
        }
    }

    protected abstract val autoStart: Boolean

    protected abstract fun isMuted(): Boolean

    private fun putMediaType(mediaType: MediaType?) {
        // An explicit media type on the event wins. Otherwise ad is checked before content, and
        // nothing is stored when neither is playing.
        val mType = mediaType ?: getDefaultMediaType()
        mType?.let {
            putMetadata(
                    metaDataOf(
                            MetaData.Type.MEDIA_TYPE,
                            mType.value
                    )
            )
        }

    }

    protected abstract val playerName: String
    protected abstract val sdkVersion: String
    protected abstract val audioBitrate: Int

    private fun addRenditionChange(bitrate: Int, lastBitrate: Int) {
        // Needs both bitrates positive and different, so the first reported bitrate (previous 0)
        // sends nothing. E.g. 2000 then 1200 sends "down".
        if (lastBitrate > 0 && bitrate > 0 && lastBitrate != bitrate) {
            sendEvent(
                    Event.Type.RenditionChange.newEvent(
                            data = mapOf(
                                    MetaData.Type.ABS_SHIFT.key to if (lastBitrate > bitrate) "down" else "up"
                            )
                    )
            )
        }
    }


    private fun sendHeartbeat() {
        with(
                counters
        ) {
            // Incremented before it is read, so the first heartbeat carries count 1.
            // counters.reset() on a new content session or destroy restarts the count.
            heartbeatCount += 1
        }
        val map: MutableMap<String, Any> = HashMap()
        map[MetaData.Type.HEARTBEAT_COUNT.key] = counters.heartbeatCount
        sendEvent(Event.Type.Heartbeat.newEvent(data = map))

    }

    private fun <T> getPlayerValue(key: FluxData.Type): T? {
        return playerState().playerHolder.get(key)
    }

    /**
     * The hub receives the shared trackers, holders and callbacks. It is built lazily, first when
     * init calls observe.
     */
    private fun createEventHub(contextRef: BaseAdapter2): EventHub {
        val updater = EventHub(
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

    private fun getEventTimeMs(it: Event.Type): Long {
        return this.playerState().timeSince(it)
    }

    private fun getCounterHolder(): ParamHolder {
        return genericCounters
    }

    /**
     * Every time-since value is recomputed for each outgoing event. Several keys read the same
     * source event (BufferStart, StallStarted).
     */
    private fun addAdTimeMetrics() {
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_AD_BREAK_START,
                        getEventTimeMs(Event.Type.AdBreakStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_AD_PAUSED,
                        getEventTimeMs(Event.Type.AdPause)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_AD_STARTED,
                        getEventTimeMs(Event.Type.PlaybackStartAd)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_STARTED,
                        getEventTimeMs(Event.Type.PlaybackStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_BUFFER_START,
                        getEventTimeMs(Event.Type.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_BUFFER_START_MS,
                        getEventTimeMs(Event.Type.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_LAST_BUFFER_START_CONTENT_MS,
                        getEventTimeMs(Event.Type.BufferStart)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_LAST_HEARTBEAT,
                        getEventTimeMs(Event.Type.Heartbeat)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_LAST_MILESTONE,
                        getEventTimeMs(Event.Type.Milestone)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_LAST_RENDITION_CHANGE,
                        getEventTimeMs(Event.Type.RenditionChange)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_LAST_STALL_START_CONTENT_MS,
                        getEventTimeMs(Event.Type.StallStarted)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_PAUSED,
                        getEventTimeMs(Event.Type.Pause)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_REQUESTED,
                        getEventTimeMs(Event.Type.MediaRequest)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_SEEK_START,
                        getEventTimeMs(Event.Type.SeekEnd)
                )
        )
        setFluxData(
                fluxDataOf(
                        FluxData.Type.TIME_SINCE_STALL_START,
                        getEventTimeMs(Event.Type.StallStarted)
                )
        )
    }

    private fun addBufferMetrics() {
        val bufferDuration = stateMachine.durationIn(PlayerState.Content.Playing)
        // Queues advance only during content. The seek queue is fed only when the stream is known
        // to be VOD; a null isLive skips it.
        if (!counters.isAdPlaying) {
            isLive?.takeIf { it.not() }?.let {
                seekQueue.update(this.playheadMs, this.getDurationMs())
            }
            renditionQueue.update(bufferDuration.with(1000), 0)
        }
    }

    protected abstract fun getDurationMs(): Long

    /**
     * Only lists present in the config replace thresholds; a missing list keeps the previous
     * thresholds.
     */
    private fun updateThresholds(config: ConfigSource) {
        config.qualifiedViewSeconds?.let {
            renditionQueue.setThresholds(it)
        }
        config.adQualifiedViewSeconds?.let {
            adQueue.setThresholds(it)
        }
        config.milestonePercents?.let {
            seekQueue.setThresholds(it)
        }
        config.adMilestonePercents?.let {
            adBreakQueue.setThresholds(it)
        }
    }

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
    val contextId: String
        get() = contextIdHolder

    private fun getDefaultMediaType(): MediaType? {
        return if (counters.isAdPlaying) MediaType.Ad
        else if (counters.isContentPlaying) MediaType.Content else null
    }

    /**
     * Clears metadata, state machine, player values and counters for the new session. The queues
     * are not reset here; they only get thresholds again when a config is stored.
     */
    private fun startNewContentSession(configId: String) {
        clearPlayerMetadata()
        stateMachine.reset()
        playerState().playerHolder.clear()
        counters.reset()
        sessionTracker.getConfig()?.let {
            updateThresholds(it)
        }
    }

    internal open fun onAdBreakEnded() {
        playerState().metadataHolder.remove(listOf(MetaData.Type.AD_BREAK_ID))
    }


    private fun getAdConfigFromHolder(): ConfigSource? {
        return sessionTracker.getConfig()
    }

    /**
     * Release the adapter from adapting.
     */
    open fun onDestroy() {
        // The Stopped state is set first, while the state machine and hub are still alive, so that
        // transition can still be processed before the tracker and state machine are torn down.
        setState(
                PlayerState.Content.Stopped
        )
        baseContext.onDestroy()
        timerA.stop()
        timerB.stop()
        counters.reset()
        stateMachine.release()
        adBreakQueue.removeListener(milestoneListener)
        seekQueue.removeListener(milestoneCounterListener)
        renditionQueue.removeListener(qualifiedViewListener)
        adQueue.removeListener(qualifiedViewCounterListener)
        adBreakQueue.reset()
        seekQueue.reset()
        renditionQueue.reset()
        adQueue.reset()
        eventHub.release()
        adTimers?.cancel()
        adTimers = null
        isLive = null
        adBreakStart = 0
        playerWidth = 0
        playerHeight = 0
        resetRequestCounters()
        listeners.clear()
        sessionTracker.removeListener(this)
        playerState().unregister(this)
        logger().info("Context destroyed")
    }

    protected open fun onMuteChanged(muted: Boolean) {
        val type: Event.Type
        if (muted) {
            counters.muted = true
            type = Event.Type.Mute
        } else {
            // Unmute is sent only after a recorded mute and while volume is above zero; otherwise
            // nothing is sent. Mute is sent on every call, even when already muted.
            if (!counters.muted || getVolumeLevel() <= 0.0) return
            counters.muted = false
            type = Event.Type.Unmute
        }
        sendEvent(type.newEvent())
    }

    open fun addPlayerMetadata(){
        putMetadata(
                metaDataOf(
                        MetaData.Type.READY_STATE,
                        autoStart
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.PLAYER_NAME,
                        playerName
                )
        )
        // Streaming type is written only once setLive has been called.
        isLive?.apply {
            putMetadata(
                    metaDataOf(MetaData.Type.STREAMING_TYPE,
                            if (this) "Live" else "VOD"

                    )
            )
        }
        // Stored in whole seconds by integer division, e.g. 90500 ms becomes 90.
        putMetadata(
                metaDataOf(
                        MetaData.Type.DURATION,
                        getDurationMs() / 1000
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.DEFAULT_MUTED,
                        isMuted()
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.MUTED,
                        isMuted()
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.AUTOSTART,
                        autoStart
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.CONTROLS,
                        false
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.PLAYER_HEIGHT,
                        playerHeight
                )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.PLAYER_WIDTH,
                        playerWidth
                )
        )
        // Orientation and casting are written back from the same store. A null orientation is
        // skipped, and casting falls back to false.
        putMetadataValue(
                MetaData.Type.ORIENTATION, playerState().metadataHolder.get(
                MetaData.Type.ORIENTATION
        )
        )
        putMetadata(
                metaDataOf(
                        MetaData.Type.PLAYBACK_RATE_DEFAULT,
                        getPlaybackRate()
                )
        )
        putMetadataValue(
                MetaData.Type.CASTING,
                playerState().metadataHolder.get(
                        MetaData.Type.CASTING
                ) ?: false
        )
    }

    /**
     * The hub updates first, so the playhead, heartbeat and queue steps that follow see its
     * current state. Position listeners run last.
     */
    open fun onTimerUpdate() {
        eventHub.update()
        addPlayHeadPosition()
        adTimers?.tick()
        adTimers?.reschedule()
        addBufferMetrics()
        notifyPositionListeners()
    }

    private fun addPlayHeadPosition() {
        setFluxData(fluxDataOf(FluxData.Type.PLAY_HEAD_POSITION, playheadMs.with(1000)))
    }

    fun updateRendition(width: Int, height: Int, bitrate: Int) {
        // A zero width, height or bitrate drops the whole update.
        if (width == 0 || height == 0 || bitrate == 0) return
        // Read before BITRATE is overwritten below, so the change check compares against the
        // previous value.
        val lastBitrate =
                getPlayerValue<Int>(FluxData.Type.BITRATE) ?: 0
        setFluxData(fluxDataOf(FluxData.Type.RENDITION_HEIGHT, height))
        // Named from the height, e.g. 720 becomes "720p".
        setFluxData(
                fluxDataOf(
                        FluxData.Type.RENDITION_NAME,
                        "${height}p"
                )
        )
        setFluxData(fluxDataOf(FluxData.Type.RENDITION_WIDTH, width))
        setFluxData(fluxDataOf(FluxData.Type.BITRATE, bitrate))
        setFluxData(fluxDataOf(FluxData.Type.RENDITION_VIDEO_BITRATE_KBPS, bitrate))
        setFluxData(
                fluxDataOf(
                        FluxData.Type.RENDITION_AUDIO_BITRATE_KBPS,
                        audioBitrate
                )
        )
        addRenditionChange(bitrate, lastBitrate)
    }

    internal open fun clearAdInfo() {
        playerState().metadataHolder.remove(
                listOf(
                        MetaData.Type.AD_ID,
                        MetaData.Type.AD_POSITION,
                        MetaData.Type.AD_TIME_OFFSET,
                        MetaData.Type.AD_SYSTEM,
                        MetaData.Type.AD_CLICK_URL,
                        MetaData.Type.AD_DURATION_SEC,
                        MetaData.Type.AD_CREATIVE_ID,
                        MetaData.Type.AD_PARTNER,
                        MetaData.Type.AD_SESSION_ID,
                )
        )
        // After the reset, ad thresholds are applied again from the stored config. A missing list
        // becomes empty here, unlike updateThresholds, which keeps the old one.
        adBreakStart = 0
        adBreakQueue.reset()
        adQueue.reset()
        (getAdConfigFromHolder())?.let {
            adBreakQueue.setThresholds(it.adMilestonePercents ?: listOf())
            adQueue.setThresholds(it.adQualifiedViewSeconds ?: listOf())

        }
    }

    protected open fun onVolumeChanged(volumeLevel: Long) {
        // Volume 0 counts as mute. The mute or unmute event goes out before VolumeChange.
        onMuteChanged(volumeLevel == 0L)
        sendEvent(Event.Type.VolumeChange.newEvent())
    }

    fun flush() {
        baseContext.flush()
    }

    open fun clearPlayerMetadata() {
        playerState().metadataHolder.remove(
                listOf(
                        MetaData.Type.MEDIA_TYPE,
                        MetaData.Type.READY_STATE,
                        MetaData.Type.STREAMING_TYPE,
                        MetaData.Type.DURATION,
                        MetaData.Type.DEFAULT_MUTED,
                        MetaData.Type.MUTED,
                        MetaData.Type.AUTOSTART,
                        MetaData.Type.CONTROLS,
                        MetaData.Type.CASTING,
                        MetaData.Type.PLAYER_HEIGHT,
                        MetaData.Type.PLAYER_WIDTH,
                        MetaData.Type.ORIENTATION,
                )
        )
    }

    fun sendEvent(event: Event) {
        // Metadata and values are written to the stores first and copied into the event last, so
        // the event carries current values. Any exception skips tracking this event and is only
        // logged.
        runCatching {
            metadataHolder.put(
                    metaDataOf(
                            MetaData.Type.DZ_SDK_VERSION,
                            sdkVersion
                    )
            )
            putMediaType(event.mediaType)
            // metrics available from player

            addPlayerMetadata()

            // Add timer values

            addPlaybackDurations()

            // Add time since event values
            addAdTimeMetrics()

            // copy stored metadata into the event
            addStoredMetadata(event)

            // hand the event to the tracker
            playerState().track(event)


        }.onFailure {
            // Logs the exception message, or a fixed text when it has none.
            logger().error(it.message ?: "Unable to calculate stamps${it.message}")
        }

    }

    private fun addStoredMetadata(event: Event) {
        event.playerMetadata.putAll(playerMetadataOf(playerState().metadataHolder))
        event.videoMetadata.putAll(videoMetadataOf(playerState().metadataHolder))
        event.adMetadata.putAll(adMetadataOf(playerState().metadataHolder))
    }

    fun setFluxData(fd: FluxData) {
        playerState().playerHolder.put(fd)
    }

    fun sendCustomEvent(name: String, payload: Map<String, Any>) {
        baseContext.sendCustomEvent(name, payload)
    }

    /**
     * Set the stream type.
     *
     * @param isLive The stream type (Live : true / Vod : false).
     */
    protected fun setLive(isLive: Boolean) {
        this@BaseAdapter2.isLive = isLive
    }

    /**
     * A null value is not stored, so any earlier value for the type stays.
     */
    protected fun putMetadataValue(type: MetaData.Type, o1: Any?) {
        val store = playerState().metadataHolder
        o1?.let {
            store.put(MetaData(type, it))
        }
    }

    protected fun putMetadata(md: MetaData) {
       playerState().metadataHolder.put(md)

    }

    fun setCustomMetadata(metadata: Map<String, Any>) {
        baseContext.setCustomMetadata(metadata)

    }

    /**
     * Called by the config repository; the session restart runs on the main dispatcher in the
     * adHolder scope.
     */
    override fun onConfigSaved(config: ConfigSource) {
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            startAdSession(config)
        }

    }

    fun setPlayerSize(width: Int, height: Int) {
        playerWidth = height
        playerHeight = width
    }

    override fun onMilestone(index: Int) {
        // Index 0 is never reported.
        if (index == 0) return
        // Sent on the main dispatcher, like config and timer callbacks.
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            val map = hashMapOf<String, Any>().apply {
                put(MetaData.Type.MILESTONE_PERCENT.key, index)
            }
            sendEvent(
                    Event.Type.Milestone.newEvent(
                            data = map
                    )
            )

        }
    }

    fun setPlayerVersion(versionName: String) {
        putMetadata(
                metaDataOf(
                        MetaData.Type.PLAYER_VERSION,
                        versionName
                )
        )
    }

    /**
     * Each timer state change triggers one full update on the main dispatcher. The state value
     * itself is not used.
     */
    override fun onTimerState(state: TimerState) {
        adHolder.coroutineScope.launch(Dispatchers.Main) {
            onTimerUpdate()

        }
    }


    protected fun setState(
            state: PlayerState,
            payload: HashMap<String, Any> = hashMapOf()
    ) {
        // A failed transition is logged and does not propagate to the caller.
        runCatching {
            stateMachine.setState(state, payload)
        }.onFailure {
            logger().error(it.message ?: "Unable to set state${it.message}")
        }

    }

}
