/*
 * Connects a player to a heartbeat service and a stream concurrency service. At construction it
 * turns ISO 8601 times in the shared live and program data into epoch times, builds the optional
 * live handlers, and registers preload, state change and heartbeat steps plus a stream-ended
 * listener on the player. The preload step inserts a stream record. State changes push record
 * inserts or deletes onto a mutex-guarded deque, and start or stop a HandlerThread whose Handler
 * posts heartbeats at a fixed interval. Each heartbeat step checks live timeline events and runs
 * one queued call, and heartbeat responses rewrite the shared data or abort playback. The flags
 * isStreamConcurrencyDeletedRecordNext, isStreamDeleteInProgress and isStreamPutInQueue decide
 * whether the next record call is a delete or an insert.
 */
package com.ixletor.vstb7.heartbeat.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.HeartbeatManager
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.heartbeat.internal.action.BlackoutActionHandler
import com.ixletor.vstb7.heartbeat.internal.action.HeartbeatActionHandler
import com.ixletor.vstb7.heartbeat.internal.live.ProgramBoundaryCheckerImpl
import com.ixletor.vstb7.heartbeat.internal.live.event.overflow.OverflowEventHandler
import com.ixletor.vstb7.heartbeat.internal.live.event.regular.RegularEventHandler
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.live.programswitch.LiveProgramSwitchHandler
import com.ixletor.vstb7.heartbeat.internal.live.threesixtydegree.Live360DegreeStreamHandler
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.BlackoutMetadata
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.util.iso8601UTCDateToEpochTime
import kotlin.collections.ArrayDeque
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * HeartbeatManagerImpl manages the underlying logic and synchronization with Heartbeat manager and the content.
 */
internal class HeartbeatManagerImpl(
    internal val context: HeartbeatManagerContext,
    heartbeatToken: String,
    player: ComposablePlayer,
    private val liveStreamData: LiveStreamData,
    private val internalProgramInfo: InternalProgramInfo,
    private val live360DegreeStreamData: Live360DegreeStreamData,
) : HeartbeatManager {

    /**
     * Set when playback starts while a delete is still running. The delete's collector then
     * inserts the record right after a successful delete and clears this flag; a failed delete
     * clears it without inserting.
     */
    internal var isStreamPutInQueue = false

    /**
     * Written only by the observable delegate below. playerStateChangeStep returns early while it
     * is false, so a repeated report of the same state does nothing.
     */
    internal var isPlaybackStateChanged = false

    /**
     * True from the start of deleteStreamRecordOnPlaybackInactive until its result is collected.
     * While it is set, STARTED defers the insert through isStreamPutInQueue, and IDLE or STOPPING
     * do not start a second delete.
     */
    internal var isStreamDeleteInProgress = false

    /**
     * A null config value counts as false. When true, the fallback putStream in insertStreamRecord
     * also sends the content id.
     */
    private val trackViewersCount = context.heartbeatConfiguration.trackViewersCount ?: false

    /**
     * Last playback state seen by the state change step; [isPlaybackStateChanged] tells whether the last
     * update changed it.
     */
    private var playbackStateChangeObserver by Delegates.observable(PlaybackState.IDLE) {
            // Compares the previous and new state on every assignment, so STARTED followed by
            // STARTED gives false and STARTED followed by PAUSED gives true.
            _, oldValue, newValue ->
        isPlaybackStateChanged = oldValue != newValue
    }

    /**
     * Starts true, is set true after every successful insert and false after a successful delete.
     * State changes queue a delete while it is true and an insert while it is false.
     */
    internal var isStreamConcurrencyDeletedRecordNext = true

    /**
     * Stops the heartbeat when the stream ends.
     */
    private val internalPlayerListener = object : Player.Listener {
        // The record delete is launched in the background, while stopHeartbeatSync runs at once
        // without waiting for it.
        override fun onStreamEnded() {
            context.logger.trace {
                "Stopping heartbeat on playback ended"
            }
            if (isStreamConcurrencyDeletedRecordNext) {
                // Set a flag to skip record deletion in heartbeat intervals.
                coroutineScope.launch {
                    // Without a stream concurrency service there is no record to delete, so the
                    // coroutine just ends.
                    val service = streamConcurrencyService ?: return@launch
                    // The flow emits one value, and first() waits for that single result.
                    val deleteStreamRecordResult = deleteStreamRecord(service).first()
                    if (deleteStreamRecordResult is Result.Success) {
                        // Clearing it stops later PAUSED, IDLE or STOPPING steps from queuing
                        // another delete of the same record.
                        isStreamConcurrencyDeletedRecordNext = false
                        context.logger.trace {
                            "Stream record deleted when playback state ended"
                        }
                    } else {
                        context.logger.trace {
                            "Stream record not deleted when playback state ended"
                        }
                    }
                }
            }
            stopHeartbeatSync()
        }
    }

    /**
     * Builds a fresh IO scope whenever the current one's job is no longer active, so work launched
     * after a cancellation still runs.
     */
    private val coroutineScope: CoroutineScope
        get() {
            if (!internalCoroutineScope.isActive) {
                internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            return internalCoroutineScope
        }

    /**
     * Lock under a CoroutineScope used to lock all shared stream concurrency state.
     */
    private val mutex = Mutex()
    /**
     * Seeded from the configuration. While true, deleteStreamRecordOnPlaybackInactive does
     * nothing, so pausing or stopping leaves the record in place.
     */
    private var internalMultiStreamMode = context.heartbeatConfiguration.multiStreamMode

    override var multiStreamMode: Boolean
        get() = internalMultiStreamMode
        set(value) {
            internalMultiStreamMode = value
        }

    /**
     * Property initializers run in declaration order before the init block below, so this scope
     * exists before any registered step can reach the coroutineScope getter.
     */
    private var internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned in the init block from the constructor parameter.
     */
    override val player: ComposablePlayer

    /**
     * Replaced by updateHeartbeatToken and by any heartbeat response that carries a token. Every
     * putStream and heartbeat call reads the current value.
     */
    override var heartbeatToken: String = heartbeatToken

    // Facilitates doing work of heartbeat regularly
    private var heartbeatSyncHandlerThread: HeartbeatSyncHandlerThread? = null

    /**
     * Created only when the 360 stream data passes validation. While it is null, no 360
     * availability events are sent.
     */
    private var live360DegreeStreamHandler: Live360DegreeStreamHandler? = null

    private var liveProgramSwitchHandler: LiveProgramSwitchHandler? = null

    /**
     * Created only when a program start time string is present. Its playhead updates come from
     * heartbeatStep, and its program info from applyResponse.
     */
    private var programBoundaryCheckerImpl: ProgramBoundaryCheckerImpl? = null

    /**
     * Calls are added with addFirst and taken with removeLastOrNull, so heartbeat steps run them
     * oldest first, one per step. Every access holds the mutex.
     */
    private val streamConcurrencyCallProcessor = ArrayDeque<suspend () -> Unit>()

    /**
     * Cold single-value flow: nothing is sent until it is collected, and each collection issues a
     * new deleteStream for this device id.
     */
    private fun deleteStreamRecord(service: StreamConcurrencyService): Flow<Result<Unit, Error>> =
        flow {
            val deleteStreamRecordResult = withContext(coroutineScope.coroutineContext) {
                service.deleteStream(context.deviceId)
            }
            emit(deleteStreamRecordResult)
        }.flowOn(Dispatchers.IO)


    /**
     * Skipped in multi-stream mode. Otherwise it suspends until the delete result has been
     * collected and the flags updated.
     */
    internal suspend fun deleteStreamRecordOnPlaybackInactive() {
        if (!multiStreamMode) {
            isStreamDeleteInProgress = true
            streamConcurrencyService?.let { service ->
                withContext(coroutineScope.coroutineContext) {
                    // The flow emits once, so this block runs once per call.
                    deleteStreamRecord(service).collect { deleteStreamRecordResult ->
                        isStreamDeleteInProgress = false
                        if (deleteStreamRecordResult is Result.Success) {
                            context.logger.trace {
                                "Stream record capacity deleted when playback state " +
                                        "changed to ${player.playbackState}"
                            }
                            isStreamConcurrencyDeletedRecordNext = false
                            if (isStreamPutInQueue) {
                                isStreamPutInQueue = false
                                // The insert runs inside the same collector, right after the
                                // delete, so the record comes back without waiting for another
                                // heartbeat step.
                                insertStreamRecord(service)
                            }
                        } else {
                            // A failed delete drops the pending insert.
                            // isStreamConcurrencyDeletedRecordNext stays true, so the record is
                            // still treated as present.
                            isStreamPutInQueue = false
                        }
                    }
                }
            }
        }
    }


    /**
     * Created only when the configuration has an endpoint URL. While it is null, every insert and
     * delete path returns without a call.
     */
    private var internalStreamConcurrencyService: StreamConcurrencyService? =
        context.heartbeatConfiguration.streamConcurrencyEndPointURL?.let {
            HeartbeatFactory.createStreamConcurrencyService(
            it, this.context.platformAuthorizer
        )
        }

    /**
     * The setter replaces the service that the preload step, the state steps and the stream-ended
     * listener use from then on.
     */
    override var streamConcurrencyService: StreamConcurrencyService?
        get() = internalStreamConcurrencyService
        set(value) {
            internalStreamConcurrencyService = value
        }

    /**
     * Heartbeat Service Implementation
     */
    private var internalHeartbeatService: HeartbeatService? = HeartbeatFactory.createHeartbeatService(
        context.contentId, context.deviceId,
        context.heartbeatConfiguration.heartbeatEndPointURL, context.platformAuthorizer, context.headers,
        catalogType = context.catalogType, primaryContentId = context.primaryContentId
    )

    /**
     * performSync reads the backing field on every heartbeat, so a replaced service takes effect
     * at the next sync, and a null one ends the heartbeat loop.
     */
    override var heartbeatService: HeartbeatService?
        get() {
            return internalHeartbeatService
        }
        set(value) {
            internalHeartbeatService = value
        }

    /**
     * sanitizeHeartbeatManagerState runs first, so the 360 validation and the program info copy
     * handed to the boundary checker already hold epoch times.
     */
    init {
        context.logger.trace {
            "Initializing Heartbeat Manager"
        }

        this.player = player

        sanitizeHeartbeatManagerState()

        if (Live360DegreeStreamHandler.assertValid360DegreeStreamData(live360DegreeStreamData, context.logger)) {
            live360DegreeStreamHandler = Live360DegreeStreamHandler()
        }

        liveProgramSwitchHandler = LiveProgramSwitchHandler(context.logger)

        // The checker gets a copy of the program info, so later changes reach it only through
        // updateProgramInfo in applyResponse. Its callback turns each reported program into a
        // LIVE_PROGRAM_START event.
        if (internalProgramInfo.programStartTime?.first != null) {
            programBoundaryCheckerImpl = ProgramBoundaryCheckerImpl(internalProgramInfo.copy()) { programInfo ->
                player.send(StreamTimelineEvent.LIVE_PROGRAM_START, Action.NONE, programInfo)
            }
        }

        // The player invokes these suspend steps itself. This class never calls preLoadStep,
        // playerStateChangeStep or heartbeatStep directly.
        player.addPreLoadStep {
            preLoadStep()
        }

        player.addStateChangeStep {
            playerStateChangeStep()
        }

        player.addHeartBeatStep {
            heartbeatStep()
        }

        // The listener is how stream end stops the heartbeat, since the state change step handles
        // only IDLE, STOPPING, PAUSED and STARTED.
        player.addListener(internalPlayerListener)
    }

    /**
     * This is the call that STARTED queues. Without a service it does nothing and the flags stay
     * as they were.
     */
    internal suspend fun insertStreamRecordOnPlaybackActive() {
        streamConcurrencyService?.let { service ->
            withContext(coroutineScope.coroutineContext) {
                insertStreamRecord(service)
            }
        }
    }

    /**
     * With a primary content id it sends the full record. Otherwise it falls back, for example
     * with no primary id and trackViewersCount true to putStream(deviceId, contentId, token). A
     * failure aborts the player, and success marks the record as present.
     */
    internal suspend fun insertStreamRecord(service: StreamConcurrencyService): Result<Unit, Error>? {
        var putStreamResult :Result<Unit, Error>? = null

        if (context.primaryContentId != null) {
            putStreamResult = service.putStream(
                context.deviceId, context.contentId, context.catalogType, context.primaryContentId,
                this@HeartbeatManagerImpl.heartbeatToken
            )
        }

        // This branch is reached when no primary content id is set.
        if (putStreamResult == null) {
            putStreamResult = if (trackViewersCount) {
                service.putStream(
                    context.deviceId, context.contentId,
                    heartbeatToken = this@HeartbeatManagerImpl.heartbeatToken
                )
            } else {
                service.putStream(context.deviceId,
                    heartbeatToken = this@HeartbeatManagerImpl.heartbeatToken)
            }
        }

        if (putStreamResult is Result.Failure) {
            context.logger.trace {
                "Failed to insert stream record in preload step: ${(putStreamResult as Result.Failure).value}"
            }
            // Aborting ends the player load, with the same error code and message the preload step
            // uses.
            player.abort(
                Error.create(
                    4194828,
                    "Aborted player load because of failure when inserting stream record for ${context.deviceId}"
                )
            )

        } else {
            context.logger.trace {
                "Heartbeat stream record inserted when playback state ${player.playbackState}"
            }
            isStreamConcurrencyDeletedRecordNext = true
        }
        return putStreamResult
    }

    /**
     * Order per tick: timeline events first, then at most one queued stream concurrency call, then
     * the playhead position for program boundary checks.
     */
    private suspend fun heartbeatStep() {
        checkForStreamTimelineEvents()
        // Do stream capacity processing in the shared coroutine scope
        mutex.withLock {
            // processStreamConcurrencyCalls only launches the call, so the mutex is held just
            // while dequeuing, not while the network request runs.
            processStreamConcurrencyCalls()
        }
        programBoundaryCheckerImpl?.updatePlayheadPosition(player.currentEpochTimeMs)
    }

    /**
     * The 360 check runs for every live stream. The event type then picks the handler, and an
     * event type other than "overflow", "regular" or null sends no events.
     */
    private fun checkForStreamTimelineEvents() {
        // No timeline event events for on demand assets.
        if (player.isLive) {
            handle360DegreeStream()

            when(liveStreamData.eventType) {
                "overflow" -> handleOverflowLiveEvent()
                "regular" -> handleRegularLiveEvent()
                null -> handleChannelProgramEnd()
            }
        }
    }

    /**
     * False when no thread exists or when the thread has finished, so STARTED may start a new one.
     */
    private fun isHeartbeatSyncStarted(): Boolean {
        return (heartbeatSyncHandlerThread?.isAlive) ?: false
    }

    /**
     * The handler's boolean is mapped straight to the LIVE_360_AVAILABLE or LIVE_360_UNAVAILABLE
     * event.
     */
    private fun handle360DegreeStream() {
        live360DegreeStreamHandler?.handleStream(player.currentEpochTimeMs, live360DegreeStreamData,
            context.logger) { is360Available ->
            if (is360Available) {
                player.send(StreamTimelineEvent.LIVE_360_AVAILABLE, Action.NONE)
            } else {
                player.send(StreamTimelineEvent.LIVE_360_UNAVAILABLE, Action.NONE)
            }
        }
    }

    /**
     * Runs for live streams with no event type. When the handler reports that live time is before
     * the start, the player is stopped before any end event is sent.
     */
    private fun handleChannelProgramEnd() {
        liveProgramSwitchHandler?.handleProgramSwitch(
            player.currentEpochTimeMs, liveStreamData,
            context.heartbeatConfiguration) { endId, isLiveTimeBeforeStart ->
            if (isLiveTimeBeforeStart) {
                player.stop()
            }
            when(endId) {
                LiveEventFinalizerID.PROGRAM_END_ACTION_START_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.START_PLAYBACK)
                }
                LiveEventFinalizerID.PROGRAM_END_ACTION_NONE -> {
                    player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.NONE)
                }
                else -> {
                    // Nothing to do at the moment.
                }
            }
        }
    }

    /**
     * For OVERFLOW_EVENT_END_ACTION_NONE the player is stopped here before the event goes out. The
     * STOP_PLAYBACK ids only send their event with that action.
     */
    private fun handleOverflowLiveEvent() {
        OverflowEventHandler.handleEvent(
            player.currentEpochTimeMs, liveStreamData,
            context.heartbeatConfiguration, context.logger) { endId ->
            when(endId) {
                LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_START, Action.START_PLAYBACK)
                }
                LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.STOP_PLAYBACK)
                }
                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE -> {
                    player.stop()
                    player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.NONE)
                }
                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.STOP_PLAYBACK)
                }
                else -> {
                    // Nothing to do at the moment.
                }
            }
        }
    }

    /**
     * Regular events report end ids only, so no start event is sent on this path.
     * EVENT_END_ACTION_NONE stops the player before sending LIVE_EVENT_END.
     */
    private fun handleRegularLiveEvent() {
        RegularEventHandler.handleEvent(
            player.currentEpochTimeMs, liveStreamData,
            context.heartbeatConfiguration, context.logger) { endId ->
            when(endId) {
                LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.STOP_PLAYBACK)
                }
                LiveEventFinalizerID.EVENT_END_ACTION_NONE -> {
                    player.stop()
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.NONE)
                }
                else -> {
                    // Nothing to do at the moment.
                }
            }
        }
    }

    /**
     * Preload step: inserts the stream record and aborts the player load on failure.
     */
    private suspend fun preLoadStep() {
        // Unlike insertStreamRecord, this always passes the catalog type and primary content id,
        // even when null, and has no fallback. Without a service nothing is sent and the flag
        // keeps its value.
        withContext(coroutineScope.coroutineContext) {
            val service = streamConcurrencyService
            val insertStreamRecordResult = service?.putStream(
                context.deviceId, context.contentId, context.catalogType, context.primaryContentId,
                heartbeatToken
            )
            insertStreamRecordResult?.also {
                if (insertStreamRecordResult is Result.Failure) {
                    context.logger.trace {
                        "Failed to insert stream record in preload step: $insertStreamRecordResult"
                    }
                    player.abort(
                        Error.create(
                            4194828,
                            "Aborted player load because of failure when inserting stream record for ${context.deviceId}"
                        )
                    )
                } else {
                    context.logger.trace {
                        "Heartbeat stream record inserted when playback state ${player.playbackState}"
                    }
                    isStreamConcurrencyDeletedRecordNext = true
                }
            }
        }
    }

    /**
     * Reacts to playback state changes:
     * 1. STARTED - queue insertion of the stream record if it was deleted (or mark it pending while a deletion
     *    is in progress) and start the heartbeat sync if it is not running.
     * 2. IDLE, STOPPING - delete the stream record and stop the heartbeat sync.
     * 3. PAUSED - queue deletion of the stream record and stop the heartbeat sync.
     */
    private suspend fun playerStateChangeStep() {

        // This assignment fires the observable delegate, which sets isPlaybackStateChanged before
        // the check below.
        playbackStateChangeObserver = player.playbackState
        
        if (!isPlaybackStateChanged) {
            return
        }

        when (player.playbackState) {
            PlaybackState.IDLE, PlaybackState.STOPPING -> {

                // The delete runs inline rather than through the queue, so this step suspends
                // until the result is collected. It is skipped when a delete is already running or
                // the record is already gone.
                if (isStreamConcurrencyDeletedRecordNext && !isStreamDeleteInProgress) {
                    deleteStreamRecordOnPlaybackInactive()
                }
                stopHeartbeatSync()
                context.logger.trace {
                    "Stopping heartbeat on playback ${player.playbackState}"
                }
            }

            PlaybackState.PAUSED -> {
                // The queued delete is usually run by the flush that stopHeartbeatSync launches
                // just below, or by a heartbeat step if one takes the mutex first.
                if (isStreamConcurrencyDeletedRecordNext) {
                    mutex.withLock {
                        streamConcurrencyCallProcessor.addFirst { deleteStreamRecordOnPlaybackInactive() }
                    }
                }
                stopHeartbeatSync()
                context.logger.trace {
                    "Stopping heartbeat on playback ${player.playbackState}"
                }
            }

            PlaybackState.STARTED -> {

                // A delete is still running, so the insert is handed to its collector instead of
                // being queued.
                if (isStreamDeleteInProgress) {
                    isStreamPutInQueue = true
                } else if (!isStreamConcurrencyDeletedRecordNext) {
                    mutex.withLock {
                        streamConcurrencyCallProcessor.addFirst { insertStreamRecordOnPlaybackActive() }
                    }
                }
                // One heartbeat thread at a time; a thread that is still alive keeps its schedule.
                if (isHeartbeatSyncStarted()) return
                mutex.withLock {
                    startHeartbeatSync(player)
                }
            }

            else -> {}
        }

    }

    /**
     * This is a final step to clean any instances in queue.
     */
    private fun maybeFlushRemainingStreamConcurrencyCalls() {
        /*
         * Launch a coroutine under the parent [coroutineScope] to process remaining calls.
         */
        coroutineScope.launch {
            /*
             * Even though the parent [coroutineScope] was set to a Supervisor job,
             * lock with a try finally so that we guarantee to unlock the StreamConcurrency processor in any unexpected failure
             */
            mutex.withLock {
                // toList walks from first to last, so the most recently added call runs first.
                // Each call is awaited in turn with the mutex held, and a throwing call is logged
                // while the rest still run.
                if (!streamConcurrencyCallProcessor.isEmpty()) {
                    for (call in streamConcurrencyCallProcessor.toList()) {
                        try {
                            call()
                        } catch (throwable: Throwable) {
                            context.logger.error(throwable) { "maybeFlushRemainingStreamConcurrencyCalls failed: $throwable" }
                        }
                    }
                }
                // The queue is emptied even when calls failed, so nothing queued before the stop
                // runs after it.
                streamConcurrencyCallProcessor.clear()
                context.logger.trace { "StreamConcurrencyCallProcessor state is sanitized" }
            }
        }
    }

    /**
     * Takes the next queued stream concurrency call and runs it in its own coroutine.
     */
    private fun processStreamConcurrencyCalls() {
        // removeLastOrNull returns null on an empty queue, so a tick with nothing queued launches
        // nothing.
        val call: (suspend () -> Unit)? = try {
            streamConcurrencyCallProcessor.removeLastOrNull()
        } catch (exception: Exception) {
            context.logger.error { "processStreamConcurrencyCalls exception: $exception" }
            null
        }

        call?.let {
            // The call is launched and not awaited, so it runs outside the mutex and may overlap
            // the next tick's call.
            coroutineScope.launch {
                call()
            }
        }
    }

    /**
     * Converts the ISO 8601 start and end times to epoch times.
     */
    private fun sanitizeHeartbeatManagerState() {
        // Each time field whose string is non-blank becomes Pair(string, epoch of string). Null or
        // blank strings are left as they are, so their epoch part keeps its earlier value.
        live360DegreeStreamData.streamStartTime?.first?.let { t ->
            if (t.isNotBlank()) {
                live360DegreeStreamData.streamStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }

        live360DegreeStreamData.streamEndTime?.first?.let { t ->
            if (t.isNotBlank()) {
                live360DegreeStreamData.streamEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }

        liveStreamData.streamStartTime?.first?.let { t ->
            if (t.isNotBlank()) {
                liveStreamData.streamStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }

        liveStreamData.streamEndTime?.first?.let { t ->
            if (t.isNotBlank()) {
                liveStreamData.streamEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }

        internalProgramInfo.programId

        // The program id always starts as the content id. A heartbeat response with a programId
        // may replace it later.
        internalProgramInfo.programId = context.contentId

        internalProgramInfo.programStartTime?.first?.let { t ->
            if (t.isNotBlank()) {
                internalProgramInfo.programStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }
        internalProgramInfo.programEndTime?.first?.let { t ->
            if (t.isNotBlank()) {
                internalProgramInfo.programEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }
    }

    /**
     * A new HandlerThread is made on each start. Its handler is built when the looper is ready and
     * posts the first heartbeat after one full interval, not at once.
     */
    private fun startHeartbeatSync(player: Player) {
        heartbeatSyncHandlerThread = HeartbeatSyncHandlerThread(
            HeartbeatManagerImpl::class.java.simpleName,
            Process.THREAD_PRIORITY_DEFAULT, player
        )
        // Starting launches the looper, and onLooperPrepared then creates heartbeatSyncHandler on
        // that thread.
        heartbeatSyncHandlerThread!!.start()
    }

    /**
     * Called from the stream-ended listener, the state change step and the handler's abort paths.
     * It flushes queued calls first, then quits the thread.
     */
    private fun stopHeartbeatSync() {
        context.logger.trace {
            "Stopping Heartbeat"
        }
        try {
            // The flush is launched, not awaited, so the thread below quits while queued calls may
            // still be running.
            maybeFlushRemainingStreamConcurrencyCalls()
        } catch (exception: Exception) {
            context.logger.error { "stopHeartbeatSync exception: $exception" }
        }

        // Quitting the looper drops the pending delayed heartbeat message, which ends the
        // schedule.
        if (heartbeatSyncHandlerThread != null && heartbeatSyncHandlerThread!!.isAlive) {
            heartbeatSyncHandlerThread!!.quit()
        }
        heartbeatSyncHandlerThread = null
        // A heartbeat coroutine already in flight still holds its own handler. A message it sends
        // to the quit looper is not delivered.
        heartbeatSyncHandler = null
    }

    /**
     * Affects the next heartbeat and the next putStream, not requests already sent.
     */
    override fun updateHeartbeatToken(heartbeatToken: String) {
        this.heartbeatToken = heartbeatToken
    }

    /**
     * Set on the heartbeat thread in onLooperPrepared and cleared by stopHeartbeatSync.
     */
    private var heartbeatSyncHandler: HeartbeatSyncHandler? = null

    /**
     * It is an inner class so that onLooperPrepared can store the new handler in the manager's
     * heartbeatSyncHandler field.
     */
    inner class HeartbeatSyncHandlerThread(
        name: String,
        priority: Int,
        private val player: Player
    ) : HandlerThread(name, priority) {

        override fun onLooperPrepared() {

            super.onLooperPrepared()
            val looper = this.looper
            // The handler is bound to this thread's looper, so handleMessage and performSync run
            // on the heartbeat thread.
            heartbeatSyncHandler = HeartbeatSyncHandler(looper, this.player, this@HeartbeatManagerImpl)
            heartbeatSyncHandler?.scheduleNextHeartbeat()
            context.logger.trace {
                "Starting Heartbeat"
            }
        }
    }

    /**
     * Each delivered message triggers one sync. The request runs in the manager's coroutine scope,
     * and only a success or a retryable failure posts the next message, so one heartbeat is
     * pending at a time.
     */
    private class HeartbeatSyncHandler(
        looper: Looper,
        player: Player,
        private val heartbeatManager: HeartbeatManagerImpl
    ) :
        Handler(looper) {

        /**
         * When the player has been collected, performSync returns without scheduling, which ends
         * the loop.
         */
        private val playerRef: WeakReference<Player>

        /**
         * Counts consecutive failures and is reset to zero on any success.
         */
        private var failureCount = 0

        init {
            this.playerRef = WeakReference(player)
        }

        /**
         * The message's content is ignored; every message means "sync now".
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            performSync()
        }

        /**
         * Sync stops before the abort, so no further heartbeats are posted for the aborted player.
         */
        private fun abortPlayback(player: Player, error: Error) {
            heartbeatManager.stopHeartbeatSync()
            player.abort(error)
        }

        /**
         * When e1 is non-null, sync stops and the player is aborted with it. The BLACKOUT event is
         * sent in both cases.
         */
        private fun handleBlackout(player: Player, blackoutMetadata: BlackoutMetadata, e1: Error?) {
            e1?.let {
                heartbeatManager.stopHeartbeatSync()
                player.abort(e1)
            }
            player.send(StreamTimelineEvent.BLACKOUT, Action.NONE, blackoutMetadata)
        }

        /**
         * Only non-null fields overwrite the shared data. The boundary checker gets a fresh copy
         * after the program fields change, and a new token is used from the next heartbeat on.
         */
        private fun applyResponse(response: HeartbeatResponse) {
            response.liveStartTime?.let { t ->
                heartbeatManager.liveStreamData.streamStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
            response.liveEndTime?.let { t ->
                heartbeatManager.liveStreamData.streamEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
            response.programId?.let { t -> heartbeatManager.internalProgramInfo.programId = t }
            response.programStartTime?.let { t ->
                heartbeatManager.internalProgramInfo.programStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
            response.programEndTime?.let { t ->
                heartbeatManager.internalProgramInfo.programEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
            response.programBlackout?.let { t -> heartbeatManager.internalProgramInfo.isBlackout = t }
            response.custom?.let { t -> heartbeatManager.internalProgramInfo.custom = t }
            heartbeatManager.programBoundaryCheckerImpl?.updateProgramInfo(heartbeatManager.internalProgramInfo.copy())
            response.heartbeatToken?.let { t -> heartbeatManager.heartbeatToken = t }
            response.live360StartTime?.let { t ->
                heartbeatManager.live360DegreeStreamData.streamStartTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
            response.live360EndTime?.let { t ->
                heartbeatManager.live360DegreeStreamData.streamEndTime =
                    Pair(t, iso8601UTCDateToEpochTime(t))
            }
        }

        private fun processFailure(error: Error, player: Player) {
            // Either condition aborts. With a maximum of 3, the first and second consecutive
            // failures reschedule and the third aborts, since failureCount is incremented before
            // this check.
            val isServerError = error.getErrorCode() == 131334
            val isMaxFailures =
                failureCount >= heartbeatManager.context.heartbeatConfiguration.heartbeatMaxAllowedFailures
            heartbeatManager.context.logger.trace {
                "Heartbeat failure due to Server Error?: $isServerError"
            }
            heartbeatManager.context.logger.trace {
                "Heartbeat failure due to Maximum Failures Reached?:$isMaxFailures"
            }
            if (isServerError || isMaxFailures) {
                heartbeatManager.context.logger.trace {
                    "Stopping Heartbeat sync and aborting playback."
                }
                heartbeatManager.stopHeartbeatSync()
                player.abort(error)
            } else {
                heartbeatManager.context.logger.trace {
                    "Scheduling next heartbeat on failure response"
                }
                scheduleNextHeartbeat()
            }
        }

        /**
         * This runs after the next heartbeat is already scheduled, so an abort here relies on
         * stopHeartbeatSync quitting the looper to cancel it.
         */
        private fun processResponse(response: HeartbeatResponse, player: Player) {
            response.heartbeatAction?.also { action ->
                HeartbeatActionHandler.handleAction(action, heartbeatManager.context.logger) { error ->
                    abortPlayback(player, error)
                }
            }
            response.blackoutAction?.also { action ->
                BlackoutActionHandler.handleAction(action, response.blackoutUrl, heartbeatManager.context.logger) { blackoutMetadata, error ->
                    handleBlackout(player, blackoutMetadata, error)
                }
            }
        }

        private fun performSync() {

            // A collected player ends the loop, because nothing is rescheduled.
            val player = playerRef.get() ?: return

            // The playback position is only sent for non-live content when bookmarks are recorded
            val timeMs = if (!player.isLive && heartbeatManager.context.heartbeatConfiguration.recordBookmark)
                player.currentTimeInWindowMs
            else null

            // The network call runs on the IO scope, not the looper thread, so the handler thread
            // stays free while waiting.
            heartbeatManager.coroutineScope.launch {
                val heartbeatResult =
                    heartbeatManager.internalHeartbeatService?.heartbeat(
                        heartbeatManager.heartbeatToken, timeMs
                    ) ?: return@launch

                if (heartbeatResult is Result.Success) {
                    failureCount = 0
                    heartbeatResult.value
                        .also { heartbeatResponse ->
                            applyResponse(heartbeatResponse)
                            heartbeatManager.context.logger.trace {
                                "Scheduling next heartbeat on success response"
                            }
                            // Scheduling comes before processResponse, so response actions cannot
                            // delay the next heartbeat.
                            scheduleNextHeartbeat()
                            processResponse(heartbeatResponse, player)
                        }
                } else {
                    (heartbeatResult as Result.Failure).value
                        .also {
                            failureCount++
                            processFailure(it, player)
                        }
                }
            }
        }

        fun scheduleNextHeartbeat() {
            heartbeatManager.context.logger.trace {
                "Scheduling next Heartbeat sync"
            }
            // The what value 0 is arbitrary, since handleMessage ignores it, and the delay is the
            // configured sync interval in milliseconds.
            sendEmptyMessageDelayed(0, heartbeatManager.context.heartbeatConfiguration.heartbeatSyncIntervalMs)
        }
    }
}
