/*
 * Ties a stream-concurrency service to a player's lifecycle. When configured, a stream is reserved
 * (put) before load, kept alive by a periodic heartbeat put while playback runs, and deleted on
 * pause, on idle and on stream end. Player callbacks drive all of it: a pre-load step, two
 * state-change steps and a listener. The heartbeat runs on a HandlerThread whose messages launch
 * puts on an IO coroutine scope. Put failures are counted across all callers, and a
 * server-category error or reaching the configured maximum aborts playback.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyFactory
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyManager
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

/**
 * The optional heartbeatToken is passed unchanged to every put, whether it comes from pre-load,
 * heartbeat or resume.
 */
internal class StreamConcurrencyManagerImpl constructor(
    override val player: ComposablePlayer,
    override val platformAuthorizer: PlatformAuthorizer,
    override val streamConcurrencyConfiguration: StreamConcurrencyManager.StreamConcurrencyConfiguration,
    override val heartbeatToken: String? = null
) : StreamConcurrencyManager {

    /**
     * A new thread is created on each start and set to null on stop, so at most one heartbeat
     * thread is referenced at a time.
     */
    private var streamConcurrencyHeartbeatSyncHandlerThread: HandlerThread? = null

    /**
     * Volatile because heartbeat coroutines on IO threads compare themselves against this field to
     * detect that their handler was stopped or replaced.
     */
    @Volatile
    private var streamConcurrencyHeartbeatSyncHandler: StreamConcurrencyHeartbeatSyncHandler? = null

    /**
     * Guard read by both state steps and the end-of-stream listener, so start and stop each take
     * effect once per playback cycle.
     */
    @Volatile
    private var isStreamConcurrencyHeartbeatSyncStarted = false


    /**
     * Count of consecutive put failures, shared by heartbeat coroutines and state steps, so it is
     * only touched under synchronized(this); any success resets it to 0.
     */
    private var numberOfStreamPutFailures = 0

    /**
     * Set after the PAUSED delete, so the next STARTED puts the stream again and a following IDLE
     * does not delete it a second time.
     */
    private var isPlaybackPaused = false

    /**
     * Example: IDLE to STARTED sets true, then STARTED to STARTED sets false, so the second state
     * step ignores repeated reports of the same state.
     */
    internal var isPlaybackStateChanged = false

    /**
     * Starting at IDLE means a first reported IDLE counts as no change and deletes nothing.
     */
    private var playbackStateChangeObserver: PlaybackState by Delegates.observable(
        PlaybackState.IDLE
    ) { _, oldVal, newVal -> isPlaybackStateChanged = oldVal != newVal }

    internal val streamConcurrencyService =
        StreamConcurrencyFactory.createStreamConcurrencyService(
            streamConcurrencyEndPointURL = streamConcurrencyConfiguration.streamConcurrencyEndPointURL,
            platformAuthorizer = platformAuthorizer
        )

    /**
     * Listener added in init, so it is active for the manager's whole life.
     */
    private val internalPlayerListener = object : Player.Listener {
        override fun onStreamEnded() {
            logger.trace { "Stream deleted on playback ended" }
            coroutineScope?.launch {
                // Launched and not awaited, so the heartbeat stop below runs without waiting for
                // the delete.
                streamConcurrencyService.deleteStream(streamConcurrencyConfiguration.platformClient)
            }
            if (isStreamConcurrencyHeartbeatSyncStarted) stopStreamConcurrencyHeartbeatSync()
        }

    }

    /**
     * SupervisorJob keeps one failed call from cancelling its siblings; awaitLaunchedStreamCalls
     * joins this job's children.
     */
    private var coroutineScope: CoroutineScope? = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One handler per heartbeat thread; each delivered message launches one put and queues the
     * next message.
     */
    inner class StreamConcurrencyHeartbeatSyncHandler(
        looper: Looper,
        val streamConcurrencyService: StreamConcurrencyService,
        private val platformClient: PlatformClient,
        private val streamConcurrencySyncIntervalMs: Long,
    ) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The put is launched, not awaited, so the spacing between puts is the delay between
            // messages, not put duration plus interval.
            coroutineScope?.launch {
                // After stop sets the field to null, or a restart installs a newer handler, a
                // coroutine launched by this handler exits without putting.
                if (streamConcurrencyHeartbeatSyncHandler !== this@StreamConcurrencyHeartbeatSyncHandler) return@launch
                logger.trace { "heartbeat stream put" }
                putStreamAndHandleResult(
                    streamConcurrencyService,
                    streamConcurrencyConfiguration.platformClient,
                    player,
                    heartbeatToken
                )
            }
            // Rescheduled even when puts fail; the loop ends only when the looper quits, which
            // drops the pending message.
            scheduleStreamConcurrencyHeartbeatSync()
        }

        internal fun scheduleStreamConcurrencyHeartbeatSync() {
            logger.trace { "Scheduling next Stream Concurrency Heartbeat" }
            // The first heartbeat therefore arrives one full interval after start, not
            // immediately.
            sendEmptyMessageDelayed(0, streamConcurrencySyncIntervalMs)
        }
    }

    /**
     * Runs after the property initializers above, so the service and scope already exist when the
     * steps are registered.
     */
    init {
        configureStreamConcurrency()
        player.addListener(internalPlayerListener)
    }


    /**
     * Example with a maximum of 3 allowed failures: failures one and two only log unless they are
     * server-category errors, the third aborts playback, and any success in between restarts the
     * count from 0.
     */
    internal suspend fun putStreamAndHandleResult(
        streamConcurrencyService: StreamConcurrencyService,
        platformClient: PlatformClient,
        player: ComposablePlayer,
        heartbeatToken: String? = null
    ) {
        val result = streamConcurrencyService.putStream(
            platformClient = platformClient,
            heartbeatToken = heartbeatToken,
        )
        when (result) {
            is Result.Failure -> {
                // Increment and read happen under one lock, so concurrent failures each see their
                // own count.
                val failures = synchronized(this) { ++numberOfStreamPutFailures }
                val error = result.value as Error

                logger.error { "putStream failed with $error" }

                // 131072: server error category
                val isServerError = error.doesBelongToCategory(131072)
                logger.error { "Is Server Error: $isServerError" }

                val isMaxFailuresReached =
                    failures >= streamConcurrencyConfiguration.streamConcurrencyMaxAllowedFailures
                logger.trace { "Is Max Failures Reached: $isMaxFailuresReached" }

                // Aborting the player is the only action taken here; the heartbeat state is left
                // to the state steps.
                if (isServerError || isMaxFailuresReached) {
                    logger.trace { "Stopping Stream Concurrency sync and aborting playback." }
                    player.abort(error)
                }

            }
            is Result.Success -> {
                synchronized(this) { numberOfStreamPutFailures = 0 }
                logger.trace { "putStream succeeded" }
            }
        }
    }


    private fun configureHeartBeatTask() {
        // Acts on every state report, changed or not; the started flag stops STARTED from creating
        // a second thread.
        player.addStateChangeStep { player ->
            when (player.playbackState) {
                PlaybackState.STARTED -> {
                    if (!isStreamConcurrencyHeartbeatSyncStarted) startStreamConcurrencyHeartbeatSync()
                }
                PlaybackState.STOPPING -> {
                    if (isStreamConcurrencyHeartbeatSyncStarted) stopStreamConcurrencyHeartbeatSync()
                }
                else -> {}
            }
        }
    }

    /**
     * The pre-load put is awaited inside the step, so a failure can abort the player before
     * playback starts.
     */
    private fun configurePreLoadTask() {
        if (streamConcurrencyConfiguration.reserveStreamOnPlayerLoad) {
            player.addPreLoadStep {

                logger.trace { "preload stream put" }
                putStreamAndHandleResult(
                    streamConcurrencyService = streamConcurrencyService,
                    platformClient = streamConcurrencyConfiguration.platformClient,
                    player = player,
                    heartbeatToken = this.heartbeatToken
                )
            }
        }
    }


    private fun configureStateChangeTask() {
        // The observer assignment must come before reading isPlaybackStateChanged, which it sets.
        player.addStateChangeStep { player: Player ->

            @Suppress("UNUSED_VALUE")
            playbackStateChangeObserver = player.playbackState
            if (isPlaybackStateChanged) {
                val state = player.playbackState
                when (state) {
                    PlaybackState.STARTED -> {
                        if (!isStreamConcurrencyHeartbeatSyncStarted) startStreamConcurrencyHeartbeatSync()

                        // if stream was deleted when the previous state was paused
                        if (isPlaybackPaused) {
                            logger.trace { "stream put when playback state changed to $state" }
                            // Awaited before the flag is cleared, so a failed resume put still
                            // leaves the paused flag set until it completes.
                            putStreamAndHandleResult(
                                streamConcurrencyService = streamConcurrencyService,
                                platformClient = streamConcurrencyConfiguration.platformClient,
                                player = this@StreamConcurrencyManagerImpl.player,
                                heartbeatToken = heartbeatToken
                            )
                            isPlaybackPaused = false

                        }
                    }

                    PlaybackState.PAUSED -> {
                        logger.trace { "stream deleted when playback state changed to $state" }
                        // Stopping first means no new heartbeat puts are launched; the await then
                        // lets in-flight ones finish, so the delete follows them.
                        if (isStreamConcurrencyHeartbeatSyncStarted) stopStreamConcurrencyHeartbeatSync()
                        awaitLaunchedStreamCalls()
                        streamConcurrencyService.deleteStream(
                            platformClient = this.streamConcurrencyConfiguration.platformClient
                        )

                        isPlaybackPaused = true
                    }

                    PlaybackState.IDLE -> {
                        // After a pause the stream was already deleted, so IDLE deletes only when
                        // playback was not paused.
                        if (!isPlaybackPaused) {
                            logger.trace { "stream deleted when playback state changed to $state" }
                            if (isStreamConcurrencyHeartbeatSyncStarted) stopStreamConcurrencyHeartbeatSync()
                            awaitLaunchedStreamCalls()
                            streamConcurrencyService.deleteStream(
                                platformClient = this.streamConcurrencyConfiguration.platformClient
                            )
                        }
                    }
                    else -> {}

                }
            }
        }
    }

    private fun configureStreamConcurrency() {
        configurePreLoadTask()
        configureHeartBeatTask()
        configureStateChangeTask()
    }


    private fun startStreamConcurrencyHeartbeatSync() {

        streamConcurrencyHeartbeatSyncHandlerThread = HandlerThread(
            ComposablePlayer::class.java.simpleName,
            THREAD_PRIORITY_BACKGROUND
        )

        (streamConcurrencyHeartbeatSyncHandlerThread as HandlerThread).start()

        // Set before the handler exists, so a heartbeat coroutine could briefly see a null handler
        // and skip its put.
        isStreamConcurrencyHeartbeatSyncStarted = true

        streamConcurrencyHeartbeatSyncHandler = StreamConcurrencyHeartbeatSyncHandler(
            (streamConcurrencyHeartbeatSyncHandlerThread as HandlerThread).looper,
            streamConcurrencyService,
            streamConcurrencyConfiguration.platformClient,
            streamConcurrencyConfiguration.streamConcurrencySyncIntervalMs
        )

        logger.trace { "Starting Stream Concurrency Heartbeat" }
        streamConcurrencyHeartbeatSyncHandler?.scheduleStreamConcurrencyHeartbeatSync()
    }

    private fun stopStreamConcurrencyHeartbeatSync() {
        logger.trace { "Stopping Stream Concurrency Heartbeat" }
        if (streamConcurrencyHeartbeatSyncHandlerThread != null
            && streamConcurrencyHeartbeatSyncHandlerThread?.isAlive == true
        ) {
            // quit discards queued messages, so no further heartbeat messages are delivered once
            // it returns.
            streamConcurrencyHeartbeatSyncHandlerThread?.quit()
        }
        streamConcurrencyHeartbeatSyncHandlerThread = null
        streamConcurrencyHeartbeatSyncHandler = null
        // Clearing the flag lets the next STARTED create a fresh thread and handler.
        isStreamConcurrencyHeartbeatSyncStarted = false
    }

    /**
     * Waits for the stream calls already launched on this manager's scope (a heartbeat put, an
     * end-of-stream delete), so that a delete made after this comes after them.
     */
    private suspend fun awaitLaunchedStreamCalls() {
        // Joins only the children present at this call, snapshotted by toList; calls launched
        // afterwards are not waited for.
        coroutineScope?.coroutineContext?.get(Job)?.children?.toList()?.forEach { it.join() }
    }


}
