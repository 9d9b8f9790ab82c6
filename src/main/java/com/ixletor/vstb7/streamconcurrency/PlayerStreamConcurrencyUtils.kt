package com.ixletor.vstb7.streamconcurrency

import android.os.HandlerThread
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.streamconcurrency.internal.logger
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Volatile
private var isStreamConcurrencyHeartbeatSyncStarted = false

/**
 * While this field is true, [configureHeartBeatTask] starts the heartbeat sync right away. (This field is set to
 * false when all Stream Concurrency tasks (preload, state change, heartbeat) are configured together or when a
 * playback state change is handled)
 */
private var isOnlyStreamConcurrencyHeartbeatNeeded = true

private var isPlaybackPaused = false
private var isPlaybackStateChanged = false
private var preferredPlatformClient: PlatformClient? = null
private var preferredStreamConcurrencyService: StreamConcurrencyService? = null
private var streamConcurrencyHeartbeatSyncHandler: StreamConcurrencyHeartbeatSyncHandler? = null
private var streamConcurrencyHeartbeatSyncHandlerThread: HandlerThread? = null

/**
 * This is the user chosen interval for stream concurrency heartbeat sync mechanism.
 */
private var preferredStreamConcurrencySyncIntervalMs = 5000L

/**
 * Every assignment recomputes isPlaybackStateChanged, so assigning the same state twice yields
 * false. This is how repeated notifications of one state are detected.
 */
private var playbackStateChangeObserver by Delegates.observable(PlaybackState.IDLE) { _, oldValue, newValue ->
    isPlaybackStateChanged = oldValue != newValue
}

/**
 * This will ensure that the stream concurrency for a player is reset only once. If stream concurrency reset is
 * completed, then the player's hashcode would be added in this list
 */
private val streamConcurrencyResetCompleted = mutableListOf<Int>()

internal suspend fun putStreamAndHandleResult(
    streamConcurrencyService: StreamConcurrencyService,
    platformClient: PlatformClient,
    player: ComposablePlayer
) {
    val putStreamResult = streamConcurrencyService.putStream(platformClient)
    when (putStreamResult) {
        is Result.Failure -> {
            val error = putStreamResult.value
            logger.error { "putStream failed with $error" }
            // Only errors in category 131072 abort playback; any other failure is logged and
            // playback continues.
            if (error.doesBelongToCategory(131072)) {
                player.abort(error)
            }
        }
        is Result.Success -> {
            logger.trace { "putStream succeeded" }
        }
    }
}

/**
 * Configures the player with heartbeat task where [StreamConcurrencyService.putStream] is called
 * periodically every number of milliseconds specified through the parameter [streamConcurrencySyncIntervalMs]
 *
 * @param streamConcurrencyService Stream concurrency service for making the needed calls
 * @param platformClient An established platform client by the application. Passed as parameter for performing need API
 * operations in stream concurrency
 * @param streamConcurrencySyncIntervalMs Milliseconds to wait to follow subsequent stream put calls.
 */
@Deprecated("Use StreamConcurrencyFactory.createStreamConcurrencyManager")
fun ComposablePlayer.configureHeartBeatTask(
    streamConcurrencyService: StreamConcurrencyService,
    platformClient: PlatformClient,
    streamConcurrencySyncIntervalMs: Long = 5000L
) {
    // All state in this file is shared by every player. Resetting runs once per player hashCode,
    // so configuring a new player discards the previous player's heartbeat references and flags.
    if (!streamConcurrencyResetCompleted.contains(hashCode())) {
        resetStreamConcurrency(this)
    }

    if (coroutineScope == null) {
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    // These must be stored before startStreamConcurrencyHeartbeatSync, which reads them to build
    // the handler.
    preferredStreamConcurrencyService = streamConcurrencyService
    preferredPlatformClient = platformClient
    preferredStreamConcurrencySyncIntervalMs = streamConcurrencySyncIntervalMs

    // Initiate stream concurrency heartbeat sync as soon as this function call is made
    if (isOnlyStreamConcurrencyHeartbeatNeeded && isStreamConcurrencyHeartbeatSyncStarted.not()) {
        startStreamConcurrencyHeartbeatSync(this)
    }
    // STOPPING stops the heartbeat whether or not the state-change task is configured.
    addStateChangeStep {
        when (it.playbackState) {
            PlaybackState.STOPPING -> {
                if (isStreamConcurrencyHeartbeatSyncStarted) {
                    stopStreamConcurrencyHeartbeatSync()
                }
            }
            else -> {
            }
        }
    }
}

/**
 * Configures the player with preload task where the stream (put call) is called before the video starts playing
 *
 * @param streamConcurrencyService Stream concurrency service for making the needed calls
 * @param platformClient An established platform client by the application. Passed as parameter for performing need API
 * operations in stream concurrency
 */
@Deprecated("Use StreamConcurrencyFactory.createStreamConcurrencyManager")
fun ComposablePlayer.configurePreLoadTask(
    streamConcurrencyService: StreamConcurrencyService,
    platformClient: PlatformClient
) {
    if (!streamConcurrencyResetCompleted.contains(hashCode())) {
        resetStreamConcurrency(this)
    }

    if (coroutineScope == null) {
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    addPreLoadStep {
        logger.trace { "preload stream put" }
        putStreamAndHandleResult(streamConcurrencyService, platformClient, this)
    }
}

/**
 * Configures the player with statechange task where putStream and deleteStream are called based on the occurrence of
 * certain state changes.
 *
 * @param streamConcurrencyService Stream concurrency service for making the needed calls
 * @param platformClient An established platform client by the application. Passed as parameter for performing need API
 * operations in stream concurrency
 */
@Deprecated("Use StreamConcurrencyFactory.createStreamConcurrencyManager")
fun ComposablePlayer.configureStateChangeTask(
    streamConcurrencyService: StreamConcurrencyService,
    platformClient: PlatformClient
) {
    if (!streamConcurrencyResetCompleted.contains(hashCode())) {
        resetStreamConcurrency(this)
    }

    if (coroutineScope == null) {
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    addStateChangeStep {
        playbackStateChangeObserver = it.playbackState
        // A repeated notification of the current state is ignored, so each delete or put below
        // runs once per actual transition.
        if (isPlaybackStateChanged.not()) return@addStateChangeStep
        // After the first real state change, the heartbeat no longer starts at configuration time;
        // it starts only on STARTED, below.
        isOnlyStreamConcurrencyHeartbeatNeeded = false
        when (it.playbackState) {
            PlaybackState.PAUSED -> {
                logger.trace { "stream deleted when playback state changed to $playbackState" }
                if (isStreamConcurrencyHeartbeatSyncStarted) {
                    stopStreamConcurrencyHeartbeatSync()
                }
                streamConcurrencyService.deleteStream(platformClient)
                // This flag makes a later IDLE skip a second delete, and makes the next STARTED
                // put the stream back.
                isPlaybackPaused = true
            }
            PlaybackState.IDLE -> {
                // If the player paused first, the stream was already deleted and the heartbeat
                // already stopped.
                if (isPlaybackPaused.not()) {
                    logger.trace { "stream deleted when playback state changed to $playbackState" }
                    if (isStreamConcurrencyHeartbeatSyncStarted) {
                        stopStreamConcurrencyHeartbeatSync()
                    }
                    streamConcurrencyService.deleteStream(platformClient)
                }
            }
            PlaybackState.STARTED -> {
                // For configureHeartBeatTask
                if (isOnlyStreamConcurrencyHeartbeatNeeded.not() &&
                    isStreamConcurrencyHeartbeatSyncStarted.not()
                ) {
                    startStreamConcurrencyHeartbeatSync(this)
                }
                // Only a resume from pause puts the stream here; the first start relies on the
                // preload step.
                if (isPlaybackPaused) {
                    logger.trace { "stream put when playback state changed to $playbackState" }
                    putStreamAndHandleResult(streamConcurrencyService, platformClient, this)
                    isPlaybackPaused = false
                }
            }
            else -> {
            }
        }
    }
}

/**
 * Configures a player with Stream Concurrency (internal) tasks such as preload, heartbeat and state change.
 *
 * @param streamConcurrencyService Stream concurrency service for making the needed calls
 * @param platformClient An established platform client by the application. Passed as parameter for performing need API
 * operations in stream concurrency
 * @param streamConcurrencySyncIntervalMs Milliseconds to wait to follow subsequent stream put calls.
 */
@Deprecated("Use StreamConcurrencyFactory.createStreamConcurrencyManager")
@Suppress("unused")
fun ComposablePlayer.configureStreamConcurrencyTasks(
    streamConcurrencyService: StreamConcurrencyService,
    platformClient: PlatformClient,
    streamConcurrencySyncIntervalMs: Long = 5000L
) {
    if (!streamConcurrencyResetCompleted.contains(hashCode())) {
        resetStreamConcurrency(this)
    }

    if (coroutineScope == null) {
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    // This must be set after the reset (which sets it back to true) and before
    // configureHeartBeatTask, so the heartbeat waits for STARTED instead of starting immediately.
    isOnlyStreamConcurrencyHeartbeatNeeded = false

    // The reset check in each of these calls is skipped, because this player's hashCode was
    // already added above.
    configurePreLoadTask(streamConcurrencyService, platformClient)
    configureHeartBeatTask(streamConcurrencyService, platformClient, streamConcurrencySyncIntervalMs)
    configureStateChangeTask(streamConcurrencyService, platformClient)
}

/**
 * Coroutine scope for Stream Concurrency.
 *
 * @suppress
 */
var coroutineScope: CoroutineScope? = null

private fun resetStreamConcurrency(player: ComposablePlayer) {
    isPlaybackPaused = false
    // The interval returns to the same 5000 ms default used by the configure functions.
    preferredStreamConcurrencySyncIntervalMs = 5000L
    preferredStreamConcurrencyService = null
    preferredPlatformClient = null
    // The scope is cleared here, which is why every configure function checks for a null
    // coroutineScope only after the reset.
    coroutineScope = null
    isPlaybackStateChanged = false
    playbackStateChangeObserver = PlaybackState.IDLE
    isOnlyStreamConcurrencyHeartbeatNeeded = true
    isStreamConcurrencyHeartbeatSyncStarted = false
    streamConcurrencyHeartbeatSyncHandlerThread?.run { if (isAlive) quit() }
    streamConcurrencyHeartbeatSyncHandler = null
    streamConcurrencyHeartbeatSyncHandlerThread = null
    streamConcurrencyResetCompleted.add(player.hashCode())
    logger.trace { "Stream Concurrency reset completed for player ${player.hashCode()}" }
}

/**
 * Starts Stream Concurrency heartbeat sync.
 */
private fun startStreamConcurrencyHeartbeatSync(player: ComposablePlayer) {
    // Each start creates a new thread and overwrites the reference. Callers check
    // isStreamConcurrencyHeartbeatSyncStarted first, so a running thread is not orphaned.
    streamConcurrencyHeartbeatSyncHandlerThread = HandlerThread(
        ComposablePlayer::class.java.simpleName,
        Process.THREAD_PRIORITY_BACKGROUND
    ).apply { start() }
    isStreamConcurrencyHeartbeatSyncStarted = true
    // When either value is null, no handler is built and no heartbeat is scheduled. The thread
    // still runs and the flag stays true until the heartbeat is stopped.
    streamConcurrencyHeartbeatSyncHandler = if (preferredStreamConcurrencyService == null ||
        preferredPlatformClient == null
    ) null else StreamConcurrencyHeartbeatSyncHandler(
        streamConcurrencyHeartbeatSyncHandlerThread!!.looper,
        preferredStreamConcurrencyService!!,
        preferredPlatformClient!!,
        preferredStreamConcurrencySyncIntervalMs,
        player
    )
    logger.trace { "Starting Stream Concurrency Heartbeat" }
    streamConcurrencyHeartbeatSyncHandler?.scheduleNextHeartbeat()
}

/**
 * Stops Stream Concurrency heartbeat sync mechanism.
 *
 * @suppress
 */
private fun stopStreamConcurrencyHeartbeatSync() {
    logger.trace { "Stopping Stream Concurrency Heartbeat" }
    // This is safe to call when no thread exists or the thread has already ended.
    streamConcurrencyHeartbeatSyncHandlerThread?.run { if (isAlive) quit() }
    streamConcurrencyHeartbeatSyncHandlerThread = null
    streamConcurrencyHeartbeatSyncHandler = null
    isStreamConcurrencyHeartbeatSyncStarted = false
}
