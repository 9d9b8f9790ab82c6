/*
 * Keeps bookmarks for one asset on a ComposablePlayer, through two paths. A background
 * HandlerThread whose Handler puts the position every bookmarkSyncIntervalMs. Player state-change
 * steps that put on pause, resume and idle, and stop the heartbeat on pause, idle, stopping and
 * stream end. Every put or delete first asks hasPlaybackReachedThreshold: below it the position is
 * put; past it the bookmark is deleted once and the next episode, if configured, is bookmarked at
 * 0. isThresholdReached is shared by handler ticks, state steps and coroutines.
 * claimThresholdDelete flips it under a lock so each crossing launches one delete, and a later put
 * clears it. Network calls run on an IO scope with a SupervisorJob, so one failed call does not
 * cancel the others.
 */
package com.ixletor.vstb7.bookmarks.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.ixletor.vstb7.bookmarks.BookmarksFactory
import com.ixletor.vstb7.bookmarks.BookmarksManager
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.bookmarks.hasPlaybackReachedThreshold
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.http.isRunningHTTPClientUnitTests
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val MIN_SEEK = 1000

/**
 * Bookmarks Heart beat implementation.
 */
internal class BookmarksManagerImpl internal constructor(
    override val player: ComposablePlayer,
    override val bookmarksConfiguration: BookmarksManager.BookmarksConfiguration,
    platformAuthorizer: PlatformAuthorizer? = null,
    customBookmarkService: BookmarksService? = null,
) : BookmarksManager {

    /**
     * A supplied service is used as-is. Otherwise one is built from the endpoint URL, and
     * platformAuthorizer must then be non-null or the !! throws a NullPointerException during
     * construction.
     */
    internal val bookmarksService: BookmarksService = customBookmarkService
        ?: BookmarksFactory.createBookmarksService(bookmarksConfiguration.bookmarksEndPointURL, platformAuthorizer!!)

    /**
     * With SupervisorJob, a failing put or delete coroutine does not cancel sibling coroutines
     * launched on this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Interval (in ms) in which Bookmark heart beat put is triggered */
    private var bookmarkSyncIntervalMs: Long = 10_000L

    /** [HandlerThread] to schedule BookmarkHeart beat task */
    private var bookmarkHeartbeatSyncHandlerThread: BookmarkHeartbeatSyncHandlerThread? = null

    /**
     * Assigned on the heartbeat thread in onLooperPrepared and cleared by
     * stopBookmarkHeartbeatSync. It stays null between start() and looper preparation.
     */
    private var bookmarkHeartbeatSyncHandler: BookmarkHeartbeatSyncHandler? = null

    /** Flag to check heart beat has been started */
    @Volatile
    private var isBookmarkHeartbeatSyncStarted = false

    /** Flag to check threshold reached */
    internal var isThresholdReached = false

    /**
     * Only claimThresholdDelete takes this lock; the other writes to isThresholdReached, from
     * coroutines, are plain assignments.
     */
    private val thresholdLock = Any()

    /**
     * Returns true only for the caller that changes the flag from false to true. If a tick and a
     * pause both see the threshold, the first gets true and launches the delete, and the second
     * gets false.
     */
    private fun claimThresholdDelete(): Boolean = synchronized(thresholdLock) {
        if (isThresholdReached) false else { isThresholdReached = true; true }
    }

    /** Flag to check paused state of playback */
    private var isPlaybackPaused = false


    /**
     * Each assignment records whether the state differs from the previous one. For example, PAUSED
     * followed by PAUSED gives false, so the repeat is ignored. Because the start value is IDLE, a
     * first IDLE report counts as no change.
     */
    private var playbackStateChangeObserver: PlaybackState by Delegates.observable(PlaybackState.IDLE) { _, old, new ->
        isPlaybackStateChanged = old != new
    }

    /** Flag to check playback state change*/
    internal var isPlaybackStateChanged = false

    /** Internal Player listener used for handling stream ended event*/
    private val internalPlayerListener = object : Player.Listener {
        // The final put or delete is launched in a coroutine while the heartbeat is stopped at
        // once, so the stop can finish before handleStateChange runs.
        override fun onStreamEnded() {
            logger.trace { "Stopping Bookmark heartbeat on playback ended" }
            coroutineScope.launch {
                handleStateChange(
                    player,
                    bookmarksConfiguration.assetID,
                    bookmarksService,
                    bookmarksConfiguration.bookmarkDeleteThreshold,
                    bookmarksConfiguration.bookmarkDeleteThresholdPositionMs,
                    bookmarksConfiguration.seasonId,
                    bookmarksConfiguration.episodeId,
                    bookmarksConfiguration.seasonNumber,
                    bookmarksConfiguration.episodeNumber,
                    bookmarksConfiguration.musicId,
                    bookmarksConfiguration.mode,
                    bookmarksConfiguration.contentType
                )
            }
            if (isBookmarkHeartbeatSyncStarted) {
                stopBookmarkHeartbeatSync()
            }
        }
    }

    /**
     * configureBookmarks runs before the listener is added, so the heartbeat can already be
     * running when stream-end events start arriving.
     */
    init {
        configureBookmarks()
        player.addListener(internalPlayerListener)
    }

    /**
     * Configures the heart beat and state change tasks from [BookmarksManager.BookmarksConfiguration]
     */
    private fun configureBookmarks() {
        // Stored so that later STARTED transitions restart the heartbeat with the configured
        // interval.
        bookmarkSyncIntervalMs = bookmarksConfiguration.bookmarkSyncIntervalMs

        configureBookmarksHeartBeatTask(
            bookmarkSyncIntervalMs = bookmarksConfiguration.bookmarkSyncIntervalMs,
            seasonId = bookmarksConfiguration.seasonId,
            episodeId = bookmarksConfiguration.episodeId,
            seasonNumber = bookmarksConfiguration.seasonNumber,
            episodeNumber = bookmarksConfiguration.episodeNumber,
            musicId = bookmarksConfiguration.musicId,
            mode = bookmarksConfiguration.mode,
            contentType = bookmarksConfiguration.contentType
        )
        configureBookmarksStateChangeTask(
            seasonId = bookmarksConfiguration.seasonId,
            episodeId = bookmarksConfiguration.episodeId,
            seasonNumber = bookmarksConfiguration.seasonNumber,
            episodeNumber = bookmarksConfiguration.episodeNumber,
            musicId = bookmarksConfiguration.musicId,
            mode = bookmarksConfiguration.mode,
            contentType = bookmarksConfiguration.contentType
        )
    }

    /**
     * Involved in triggering bookmarks heart beat task
     *
     * @param bookmarkSyncIntervalMs interval of puts
     */
    private fun configureBookmarksHeartBeatTask(
        bookmarkSyncIntervalMs: Long,
        seasonId: String?,
        episodeId: String?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        musicId: String?,
        mode: Mode?,
        contentType: String?
    ) {
        this.bookmarkSyncIntervalMs = bookmarkSyncIntervalMs

        // Starts the heartbeat at construction without waiting for a STARTED state. It is skipped
        // when the flag is already set or HTTP client unit tests are running.
        if (!isBookmarkHeartbeatSyncStarted && !isRunningHTTPClientUnitTests()) {
            startBookmarkHeartbeatSync(
                player = player,
                bookmarkSyncIntervalMs = bookmarkSyncIntervalMs,
                seasonId = seasonId,
                episodeId = episodeId,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                musicId = musicId,
                mode = mode,
                contentType = contentType
            )
        }
        // This step does not use the change detection of the other step, so every STOPPING report
        // stops a running heartbeat.
        player.addStateChangeStep {
            when (it.playbackState) {
                PlaybackState.STOPPING -> if (isBookmarkHeartbeatSyncStarted) {
                    stopBookmarkHeartbeatSync()
                }
                else -> Unit
            }
        }
    }

    /**
     * Involved in triggering bookmarks puts on state changes
     */
    private fun configureBookmarksStateChangeTask(
        seasonId: String?,
        episodeId: String?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        musicId: String?,
        mode: Mode?,
        contentType: String?
    ) {
        player.addStateChangeStep {
            // The assignment runs the observable delegate, which updates isPlaybackStateChanged,
            // so it must come before the check below.
            playbackStateChangeObserver = it.playbackState
            if (isPlaybackStateChanged) {
                when (it.playbackState) {
                    // After a pause has stopped the heartbeat, this restarts it. A put on resume
                    // happens only when the previous change was a pause.
                    PlaybackState.STARTED -> {
                        if (!isBookmarkHeartbeatSyncStarted && !isRunningHTTPClientUnitTests()) {
                            startBookmarkHeartbeatSync(
                                player = it,
                                bookmarkSyncIntervalMs = bookmarkSyncIntervalMs,
                                seasonId = seasonId,
                                episodeId = episodeId,
                                seasonNumber = seasonNumber,
                                episodeNumber = episodeNumber,
                                musicId = musicId,
                                mode = mode,
                                contentType = contentType
                            )
                        }
                        if (isPlaybackPaused) {
                            isPlaybackPaused = false
                            handleStateChange(
                                player = it,
                                assetID = bookmarksConfiguration.assetID,
                                service = bookmarksService,
                                bookmarkDeleteThreshold = bookmarksConfiguration.bookmarkDeleteThreshold,
                                bookmarkDeleteThresholdPositionMs = bookmarksConfiguration.bookmarkDeleteThresholdPositionMs,
                                seasonId = seasonId,
                                episodeId = episodeId,
                                seasonNumber = seasonNumber,
                                episodeNumber = episodeNumber,
                                musicId = musicId,
                                mode = mode,
                                contentType = contentType
                            )
                        }
                    }
                    // Puts the paused position and then stops the heartbeat, so no ticks run while
                    // paused; STARTED restarts it.
                    PlaybackState.PAUSED -> {
                        isPlaybackPaused = true
                        handleStateChange(
                            player = it,
                            assetID = bookmarksConfiguration.assetID,
                            service = bookmarksService,
                            bookmarkDeleteThreshold = bookmarksConfiguration.bookmarkDeleteThreshold,
                            bookmarkDeleteThresholdPositionMs = bookmarksConfiguration.bookmarkDeleteThresholdPositionMs,
                            seasonId = seasonId,
                            episodeId = episodeId,
                            seasonNumber = seasonNumber,
                            episodeNumber = episodeNumber,
                            musicId = musicId,
                            mode = mode,
                            contentType = contentType
                        )
                        if (isBookmarkHeartbeatSyncStarted) {
                            stopBookmarkHeartbeatSync()
                        }
                    }
                    // Saves the position on return to IDLE, then stops the heartbeat like a pause
                    // does, but without setting isPlaybackPaused.
                    PlaybackState.IDLE -> {
                        handleStateChange(
                            player = it,
                            assetID = bookmarksConfiguration.assetID,
                            service = bookmarksService,
                            bookmarkDeleteThreshold = bookmarksConfiguration.bookmarkDeleteThreshold,
                            bookmarkDeleteThresholdPositionMs = bookmarksConfiguration.bookmarkDeleteThresholdPositionMs,
                            seasonId = seasonId,
                            episodeId = episodeId,
                            seasonNumber = seasonNumber,
                            episodeNumber = episodeNumber,
                            musicId = musicId,
                            mode = mode,
                            contentType = contentType
                        )
                        if (isBookmarkHeartbeatSyncStarted) {
                            stopBookmarkHeartbeatSync()
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Does nothing when nextEpisodeDetails is null. The next episode is put at position 0 so it
     * starts from the beginning. Mode is EPISODE only when the details' mode equals
     * Mode.EPISODE.type; any other value gives SERIES. No musicId is passed.
     */
    internal suspend fun putNextEpisodeBookmark() {
        bookmarksConfiguration.nextEpisodeDetails?.let {
            logger.trace { "Put Bookmark of next episode :${it}" }
            bookmarksService.putBookmark(
                assetID = it.contentId,
                positionMs = 0L,
                seasonId = it.seasonId,
                episodeId = it.episodeId,
                seasonNumber = it.seasonNumber,
                episodeNumber = it.episodeNumber,
                mode = if (it.mode == Mode.EPISODE.type) Mode.EPISODE else Mode.SERIES,
                contentType = it.contentType
            )
        }
    }

    /**
     * Handles state change and triggers bookmark put and delete
     *
     * @param assetID id of the content which is currently playing
     */
    internal fun handleStateChange(
        player: Player,
        assetID: String,
        service: BookmarksService,
        bookmarkDeleteThreshold: Float? = null,
        bookmarkDeleteThresholdPositionMs: Long? = null,
        seasonId: String? = null,
        episodeId: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        musicId: String? = null,
        mode: Mode? = null,
        contentType: String? = null
    ) {
        // CSAI ad or promo and live content return before any call. DAI ad playback falls through
        // and gets its position adjusted by offsetIfPlayingDAIAd.
        if (isPlayingCSAIAdOrPromo(player) || player.isLive) {
            logger.error { "Bookmarks in not supported for ad / promo / live content." }
            return
        }

        // Checks if bookmark put or delete should be triggered on endState of player
        if (!hasPlaybackReachedThreshold(
                player = player,
                bookmarkDeleteThreshold = bookmarkDeleteThreshold,
                bookmarkDeleteThresholdPositionMs = bookmarkDeleteThresholdPositionMs
            )
        ) {
            // Bookmark put call
            val positionMs = offsetIfPlayingDAIAd()
            // positionMs was read before launch, so the put sends the position at the state
            // change, not at the time the coroutine runs.
            coroutineScope.launch {
                logger.trace { "stateChange bookmark put with playback state ${player.playbackState}" }

                service.putBookmark(
                    assetID = assetID,
                    positionMs = positionMs,
                    seasonId = seasonId,
                    episodeId = episodeId,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber,
                    musicId = musicId,
                    mode = mode,
                    contentType = contentType
                )
                // reset IsThresholdReached on bookmark put
                isThresholdReached = false
            }
        } else {
            // Only the first crossing of the threshold deletes. The flag is claimed before the
            // delete is launched, so calls arriving before it completes do not pass this check.
            if (!claimThresholdDelete()) return
            // Bookmarks Delete call
            coroutineScope.launch {
                logger.trace {
                    "stateChange bookmark threshold reached, so deleting bookmark with" +
                            " playback state ${player.playbackState}"
                }

                // Delete and next-episode put run one after the other in the same coroutine. The
                // flag was already claimed, so the assignment after them only sets it again.
                service.deleteBookmark(
                    assetID = assetID,
                    episodeId = episodeId,
                    mode = mode
                )
                putNextEpisodeBookmark()
                // set IsThresholdReached true on bookmark delete
                isThresholdReached = true
            }
        }
    }

    /**
     * If AdComposedPlayer is playing a DAI Ad, returns currentTimeInWindowMs reduced by one second,
     * otherwise currentTimeInWindowMs.
     */
    private fun offsetIfPlayingDAIAd(): Long {
        // Callers have already returned for CSAI ad or promo, so an AD context here comes from
        // another insertion type. For example, 125000 ms becomes 124000 ms.
        return if (player.composedPlayer is AdComposedPlayer &&
            (player.composedPlayer as AdComposedPlayer).playerContext == PlayerContext.AD
        ) {
            player.currentTimeInWindowMs - 1000
        } else player.currentTimeInWindowMs
    }

    /**
     * Start BookmarkHeartbeatSync request
     */
    private fun startBookmarkHeartbeatSync(
        player: Player,
        bookmarkSyncIntervalMs: Long,
        seasonId: String? = null,
        episodeId: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        musicId: String? = null,
        mode: Mode? = null,
        contentType: String? = null
    ) {
        // isBookmarkHeartbeatSyncStarted becomes true here, before the new thread prepares its
        // looper.
        isBookmarkHeartbeatSyncStarted = true
        // Each start makes a new thread and replaces the field. Looper setup happens later on that
        // thread, so the handler field is still null when this returns.
        bookmarkHeartbeatSyncHandlerThread = BookmarkHeartbeatSyncHandlerThread(
            name = BookmarksManagerImpl::class.java.simpleName,
            priority = Process.THREAD_PRIORITY_BACKGROUND,
            player = player,
            bookmarkSyncIntervalMs = bookmarkSyncIntervalMs,
            seasonId = seasonId,
            episodeId = episodeId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            musicId = musicId,
            mode = mode,
            contentType = contentType
        ).apply {
            start()
        }
    }

    /**
     * Stop BookmarkHeartbeatSync request
     */
    private fun stopBookmarkHeartbeatSync() {
        // HandlerThread.quit ends the looper and drops its pending delayed message, which ends the
        // tick cycle.
        if (bookmarkHeartbeatSyncHandlerThread?.isAlive == true) {
            bookmarkHeartbeatSyncHandlerThread?.quit()
        }
        // With the reference cleared, a thread still preparing its looper fails the identity check
        // in onLooperPrepared and creates no handler.
        bookmarkHeartbeatSyncHandlerThread = null
        bookmarkHeartbeatSyncHandler = null
        isBookmarkHeartbeatSyncStarted = false
        logger.trace { "Stopped Bookmark Heartbeat" }
    }

    /**
     * Holds the per-start bookmark fields and, once its looper is ready, creates and starts the
     * heartbeat handler. As an inner class it reads and writes the manager's fields.
     */
    inner class BookmarkHeartbeatSyncHandlerThread(
        name: String,
        priority: Int,
        private val player: Player,
        private val bookmarkSyncIntervalMs: Long,
        private val seasonId: String?,
        private val episodeId: String?,
        private val seasonNumber: Int?,
        private val episodeNumber: Int?,
        private val musicId: String?,
        private val mode: Mode?,
        private val contentType: String?
    ) : HandlerThread(name, priority) {

        /**
         * Runs on the new thread once its looper exists.
         */
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            // If a stop or another start happened before this point, the thread is stale and does
            // not install a handler or schedule ticks.
            if (bookmarkHeartbeatSyncHandlerThread !== this) return
            // The handler is bound to this thread's looper, so handleMessage runs on this
            // background thread and not on the player's thread.
            bookmarkHeartbeatSyncHandler = BookmarkHeartbeatSyncHandler(
                looper = looper,
                player = player,
                assetID = bookmarksConfiguration.assetID,
                bookmarksService = bookmarksService,
                bookmarkSyncIntervalMs = bookmarkSyncIntervalMs,
                bookmarkDeleteThreshold = bookmarksConfiguration.bookmarkDeleteThreshold,
                bookmarkDeleteThresholdPositionMs = bookmarksConfiguration.bookmarkDeleteThresholdPositionMs,
                seasonId = seasonId,
                episodeId = episodeId,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                musicId = musicId,
                mode = mode,
                contentType = contentType
            )
            logger.trace { "Started Bookmark Heartbeat" }
            // The first tick comes one interval after start, not immediately.
            bookmarkHeartbeatSyncHandler?.scheduleBookmarkHeartbeatSync()
        }
    }

    /**
     * Heartbeat handler that reads the manager's isThresholdReached, coroutine scope and offset
     * logic. Each tick chooses a put or a delete, then schedules the next tick.
     */
    inner class BookmarkHeartbeatSyncHandler(
        looper: Looper,
        private val player: Player,
        private val assetID: String,
        private val bookmarksService: BookmarksService,
        private val bookmarkSyncIntervalMs: Long,
        private val bookmarkDeleteThreshold: Float? = null,
        private val bookmarkDeleteThresholdPositionMs: Long? = null,
        private val seasonId: String? = null,
        private val episodeId: String? = null,
        private val seasonNumber: Int? = null,
        private val episodeNumber: Int? = null,
        private val musicId: String? = null,
        private val mode: Mode? = null,
        private val contentType: String? = null
    ) : Handler(looper) {

        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            // On live, CSAI ad or promo content no bookmark is sent, but the next tick is still
            // scheduled so heartbeats go on afterwards.
            if (player.isLive || isPlayingCSAIAdOrPromo(player)) {
                logger.error { "Bookmarks not applicable for live / ad / promo" }
                // Unlike the skip in handleStateChange, the tick is rescheduled so heartbeats
                // resume once the ad, promo or live state ends.
                scheduleBookmarkHeartbeatSync()
                return
            }

            if (!hasPlaybackReachedThreshold(
                    player = player,
                    bookmarkDeleteThreshold = bookmarkDeleteThreshold,
                    bookmarkDeleteThresholdPositionMs = bookmarkDeleteThresholdPositionMs
                )
            ) {
                // The offset position is read on the handler thread before launch, fixing the
                // value sent by this tick.
                val offsetFinal = offsetIfPlayingDAIAd()
                coroutineScope.launch {
                    bookmarksService.putBookmark(
                        assetID = assetID,
                        positionMs = offsetFinal,
                        seasonId = seasonId,
                        episodeId = episodeId,
                        seasonNumber = seasonNumber,
                        episodeNumber = episodeNumber,
                        musicId = musicId,
                        mode = mode,
                        contentType = contentType
                    )
                    // reset IsThresholdReached on bookmark put
                    isThresholdReached = false
                    logger.trace { "heartbeat bookmark put" }
                }
            } else if (claimThresholdDelete()) {
                // set IsThresholdReached true on bookmark delete
                logger.trace { "heartbeat bookmark threshold reached, deleting bookmark" }

                // Delete and next-episode put run in order in one coroutine. Ticks that see the
                // threshold while the flag is held do nothing except reschedule.
                coroutineScope.launch {
                    bookmarksService.deleteBookmark(
                        assetID = assetID,
                        episodeId = episodeId,
                        mode = mode
                    )
                    putNextEpisodeBookmark()
                    isThresholdReached = true
                }
            }
            // Reached after a put, a delete, or no action past the threshold, so the cycle
            // continues until stopBookmarkHeartbeatSync quits the looper.
            scheduleBookmarkHeartbeatSync()
        }

        /** Schedules next bookmark heart beat task, based on interval [BookmarkHeartbeatSyncHandler.bookmarkSyncIntervalMs] */
        fun scheduleBookmarkHeartbeatSync() {
            logger.trace { "Scheduling next Bookmark Heartbeat" }
            // Message what is 0; handleMessage ignores it, so any delivered message counts as one
            // tick.
            sendEmptyMessageDelayed(0, bookmarkSyncIntervalMs)
        }
    }

    /**
     * Returns true only for a ComposablePlayer whose composed player is an AdComposedPlayer using
     * CSAI with context AD or PROMO. A DAI ad with context AD returns false, so its position goes
     * through the one-second offset instead.
     */
    internal fun isPlayingCSAIAdOrPromo(player: Player): Boolean {
        if (player !is ComposablePlayer) {
            return false
        }

        val adComposedPlayer = player.composedPlayer as? AdComposedPlayer ?: return false
        return (adComposedPlayer.adInsertionType == AdInsertionType.CSAI) &&
                (adComposedPlayer.playerContext == PlayerContext.AD ||
                        adComposedPlayer.playerContext == PlayerContext.PROMO)
    }
}
