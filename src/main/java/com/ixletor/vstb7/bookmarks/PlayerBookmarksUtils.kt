/*
 * Adds bookmark saving to a ComposablePlayer through deprecated extension functions that register
 * preload and state-change steps, keeping all configuration in file-level mutable state shared by
 * every player. The preload step seeks to a stored bookmark offset. The state-change step puts or
 * deletes a bookmark on pause, on resume after a pause, and on idle, depending on whether playback
 * passed a delete threshold. A heartbeat runs a BookmarkHeartbeatSyncHandler on a background
 * HandlerThread. Each configure call resets the shared state once per player hash code, then
 * stores the preferred values that the heartbeat reads when it starts.
 */
package com.ixletor.vstb7.bookmarks

import android.os.HandlerThread
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.internal.logger
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Volatile so a start or stop made on one thread is seen by steps that run on another.
 */
@Volatile
private var isBookmarkHeartbeatSyncStarted: Boolean = false


/**
 * Matches the default parameter value, and resetBookmarks restores it.
 */
private var preferredBookmarkSyncIntervalMs: Long = 10000

/**
 * These preferred values are passed into the heartbeat handler when it is built, so reassigning
 * them later does not reach a heartbeat that is already running.
 */
private var preferredBookmarkDeleteThreshold: Float? = null

private var preferredBookmarkDeleteThresholdPositionMs: Long? = null

private var preferredSeasonId: String? = null

private var preferredEpisodeId: String? = null

private var preferredSeasonNumber: Int? = null

private var preferredEpisodeNumber: Int? = null

private var preferredMusicId: String? = null

private var preferredMode: Mode? = null

private var preferredContentType: String? = null

/**
 * True after a delete and false after a put, so a bookmark is deleted at most once until a new put
 * clears the flag.
 */
internal var isThresholdReached: Boolean = false

/**
 * Deletion after the threshold happens only in these states; any other state leaves the bookmark
 * alone.
 */
private val shouldDeleteBookmark = arrayOf(PlaybackState.STARTED, PlaybackState.IDLE, PlaybackState.PAUSED)

private var preferredAssetID: String = ""

private var preferredBookmarksService: BookmarksService? = null

/**
 * Uses a SupervisorJob, so one failed put or delete does not cancel the others. resetBookmarks
 * sets it to null, so the next configure call creates a new scope.
 */
internal var coroutineScope: CoroutineScope? = null

/**
 * Stays true until a state-change task is configured. After that the heartbeat starts on STARTED
 * instead of at configuration.
 */
private var isOnlyBookmarkHeartbeatNeeded: Boolean = true
/**
 * Remembers a PAUSED so that the next STARTED writes a bookmark on resume.
 */
private var isPlaybackPaused: Boolean = false

private var isPlaybackStateChanged: Boolean = false
/**
 * Each assignment records whether the state differs from the previous one. For example, PAUSED
 * followed by PAUSED gives false, so a repeated notification is ignored.
 */
private var playbackStateChangeObserver: PlaybackState by Delegates.observable(initialValue = PlaybackState.IDLE) { _, oldValue, newValue ->
    isPlaybackStateChanged = oldValue != newValue
}

private var bookmarkHeartbeatSyncHandlerThread: HandlerThread? = null
private var bookmarkHeartbeatSyncHandler: BookmarkHeartbeatSyncHandler? = null
/**
 * Hash codes of players already reset. Later configure calls for the same player skip the reset
 * and keep the state set by earlier calls.
 */
private val bookmarkResetCompleted = mutableListOf<Int>()

@Deprecated("Use BookmarksFactory.createBookmarksManager")
fun ComposablePlayer.configureBookmarksHeartBeatTask(
    assetID: String,
    bookmarksService: BookmarksService,
    bookmarkSyncIntervalMs: Long = 10000,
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
    // Resetting before storing values matters, because the reset clears every preferred field.
    if (!bookmarkResetCompleted.contains(hashCode())) resetBookmarks(this)
    preferredAssetID = assetID
    preferredBookmarksService = bookmarksService
    preferredBookmarkSyncIntervalMs = bookmarkSyncIntervalMs
    preferredBookmarkDeleteThreshold = bookmarkDeleteThreshold
    preferredBookmarkDeleteThresholdPositionMs = bookmarkDeleteThresholdPositionMs
    preferredSeasonId = seasonId
    preferredEpisodeId = episodeId
    preferredSeasonNumber = seasonNumber
    preferredEpisodeNumber = episodeNumber
    preferredMusicId = musicId
    preferredMode = mode
    preferredContentType = contentType

    if (coroutineScope == null) coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Starts at once only when no state-change task is configured. configureBookmarksTasks clears
    // the flag first, so its heartbeat waits for STARTED.
    if (isOnlyBookmarkHeartbeatNeeded && !isBookmarkHeartbeatSyncStarted) startBookmarkHeartbeatSync(this)

    addStateChangeStep { player ->
        when (player.playbackState) {

            // Stopping playback ends the heartbeat thread.
            PlaybackState.STOPPING -> if (isBookmarkHeartbeatSyncStarted) stopBookmarkHeartbeatSync()
            else -> {}
        }
    }

}

@Deprecated("Use BookmarksFactory.createBookmarksManager")
fun ComposablePlayer.configureBookmarksPreLoadTask(assetID: String, bookmarksService: BookmarksService) {
    addPreLoadStep { player ->
        logger.trace { "preload bookmark" }
        //get bookmark
        val result = bookmarksService.getBookmark(assetID)
        // On any non-success result no seek is made, and playback starts wherever the player
        // already is.
        if (result is Result.Success) {
            logger.trace { "Resuming playback at ${result.value.offset}" }
            player.seek(result.value.offset)
        }
    }
}

@Deprecated("Use BookmarksFactory.createBookmarksManager")
fun ComposablePlayer.configureBookmarksStateChangeTask(
    assetID: String,
    bookmarksService: BookmarksService,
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
    if (!bookmarkResetCompleted.contains(hashCode())) resetBookmarks(this)

    // From here on, the heartbeat is started by the STARTED branch below.
    isOnlyBookmarkHeartbeatNeeded = false
    preferredBookmarkDeleteThreshold = bookmarkDeleteThreshold
    preferredBookmarkDeleteThresholdPositionMs = bookmarkDeleteThresholdPositionMs
    preferredSeasonId = seasonId
    preferredEpisodeId = episodeId
    preferredSeasonNumber = seasonNumber
    preferredEpisodeNumber = episodeNumber
    preferredMusicId = musicId
    preferredMode = mode
    preferredContentType = contentType

    if (coroutineScope == null) coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    addStateChangeStep { player ->
        playbackStateChangeObserver = player.playbackState
        // Returns early when the state equals the previous one, so duplicate notifications do not
        // write bookmarks twice.
        if (!isPlaybackStateChanged) return@addStateChangeStep

        when (player.playbackState) {
            // Writes a bookmark only when resuming from a pause, then returns before the stop at
            // the end of the step so the heartbeat keeps running.
            PlaybackState.STARTED -> {
                if (!isOnlyBookmarkHeartbeatNeeded && !isBookmarkHeartbeatSyncStarted) startBookmarkHeartbeatSync(player)
                if (isPlaybackPaused) {
                    isPlaybackPaused = false
                    handleStateChange(
                        player, assetID, bookmarksService, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs,
                        seasonId, episodeId, seasonNumber, episodeNumber, musicId, mode, contentType
                    )
                }
                return@addStateChangeStep
            }

            // Setting the flag lets the next STARTED write the resume position.
            PlaybackState.PAUSED -> {
                isPlaybackPaused = true
                handleStateChange(
                    player, assetID, bookmarksService, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs,
                    seasonId, episodeId, seasonNumber, episodeNumber, musicId, mode, contentType
                )
            }

            PlaybackState.IDLE -> {
                handleStateChange(
                    player, assetID, bookmarksService, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs,
                    seasonId, episodeId, seasonNumber, episodeNumber, musicId, mode, contentType
                )
            }

            else -> return@addStateChangeStep
        }
        // Reached only after PAUSED or IDLE, so the heartbeat stops while nothing plays and
        // restarts on the next STARTED.
        if (isBookmarkHeartbeatSyncStarted) stopBookmarkHeartbeatSync()
    }
}

@Deprecated("Use BookmarksFactory.createBookmarksManager")
fun ComposablePlayer.configureBookmarksTasks(
    bookmarksService: BookmarksService,
    assetID: String,
    bookmarkSyncIntervalMs: Long = 10000,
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
    // The reset runs here once, so the two calls below skip it and keep each other's settings.
    if (!bookmarkResetCompleted.contains(hashCode())) resetBookmarks(this)
    isOnlyBookmarkHeartbeatNeeded = false
    configureBookmarksHeartBeatTask(
        assetID, bookmarksService, bookmarkSyncIntervalMs, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs,
        seasonId, episodeId, seasonNumber, episodeNumber, musicId, mode, contentType
    )

    // Must run after the heartbeat task, because the heartbeat task stores the sync interval and
    // service that the heartbeat reads.
    configureBookmarksStateChangeTask(
        assetID, bookmarksService, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs,
        seasonId, episodeId, seasonNumber, episodeNumber, musicId, mode, contentType
    )
}

/**
 * Decides between put and delete, then launches the chosen call on coroutineScope without waiting
 * for it. Nothing is sent if the scope is null.
 */
private suspend fun handleStateChange(
    player: Player,
    assetId: String,
    bookmarksService: BookmarksService,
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
    // Ad, promo and live playback never write or delete bookmarks.
    if (isPlayingAdOrPromo(player) || player.isLive) {
        logger.error { "Bookmarks in not supported for ad / promo / live content." }
        return
    }
    // Below the threshold, the current position is saved and the delete flag is cleared once the
    // put returns.
    if (!hasPlaybackReachedThreshold(
            player, bookmarkDeleteThreshold, bookmarkDeleteThresholdPositionMs
        )
    ) {
        coroutineScope?.launch {
            logger.trace { "stateChange bookmark put with playback state ${player.playbackState}" }
            bookmarksService.putBookmark(
                assetId, player.currentTimeInWindowMs,
                seasonId, episodeId, seasonNumber, episodeNumber,
                musicId, mode, contentType
            )
            isThresholdReached = false
        }
    } else if (shouldDeleteBookmark.contains(player.playbackState) && !isThresholdReached) {
        coroutineScope?.launch {
            logger.trace { "stateChange bookmark threshold reached, so deleting bookmark with playback state ${player.playbackState}" }
            bookmarksService.deleteBookmark(assetId, episodeId, mode)
            isThresholdReached = true
        }
    }
}

/**
 * Returns true only for a ComposablePlayer whose composedPlayer is an AdComposedPlayer in the AD
 * or PROMO context. Every other player counts as content.
 */
internal fun isPlayingAdOrPromo(player: Player): Boolean {
    var isAdOrPromo = false
    if (player is ComposablePlayer) {
        val composedPlayer = player.composedPlayer
        if (composedPlayer is AdComposedPlayer) {
            isAdOrPromo = composedPlayer.playerContext == PlayerContext.AD
                    || composedPlayer.playerContext == PlayerContext.PROMO
            if (isAdOrPromo) {
                logger.trace { "Bookmarks not applicable for ad / promo" }
            }
        }
    }
    return isAdOrPromo
}

/**
 * Example: with a duration of 600000 ms and no fraction, the threshold is 600000 × 0.95 = 570000.
 * A position of 700000 is outside 1..600000, so it falls back to 570000 and logs an error. A
 * current time of 580000 then counts as reached.
 */
internal fun hasPlaybackReachedThreshold(
    player: Player,
    bookmarkDeleteThreshold: Float? = null,
    bookmarkDeleteThresholdPositionMs: Long? = null
): Boolean {
    val thresholdPosition = if (bookmarkDeleteThresholdPositionMs != null) {
        // A position of 0 is also invalid. With a duration of 0 the threshold becomes 0, so any
        // current time counts as reached.
        val isThresholdPositionIsValid = bookmarkDeleteThresholdPositionMs in 1..player.currentWindowDurationMs
        bookmarkDeleteThresholdPositionMs.takeIf { isThresholdPositionIsValid }
            ?: (player.currentWindowDurationMs * (bookmarkDeleteThreshold ?: 0.95f))
            .toLong().also { logger.error { "Bookmark threshold position is invalid" } }
    } else {
        (player.currentWindowDurationMs * (bookmarkDeleteThreshold ?: 0.95f)).toLong()
    }

    val thresholdReached = player.currentTimeInWindowMs >= thresholdPosition
    logger.trace { "thresholdReached = $thresholdReached" }
    // Logs the configured position, not the computed thresholdPosition.
    logger.trace { "cur=${player.currentTimeInWindowMs}, dur= ${player.currentWindowDurationMs}, thresholdPosition = $bookmarkDeleteThresholdPositionMs" }

    return thresholdReached
}

/**
 * Restores the defaults, ends any heartbeat thread, and records the player's hash code so later
 * configure calls for it skip this reset.
 */
private fun resetBookmarks(player: ComposablePlayer) {
    isThresholdReached = false
    isPlaybackPaused = false
    preferredBookmarkSyncIntervalMs = 10000
    preferredBookmarkDeleteThreshold = null
    preferredBookmarkDeleteThresholdPositionMs = null
    preferredBookmarksService = null
    preferredAssetID = ""
    preferredSeasonId = null
    preferredEpisodeId = null
    preferredSeasonNumber = null
    preferredEpisodeNumber = null
    preferredMusicId = null
    preferredMode = null
    preferredContentType = null
    coroutineScope = null
    isOnlyBookmarkHeartbeatNeeded = true
    isPlaybackStateChanged = false
    // quit is called only on a live thread.
    bookmarkHeartbeatSyncHandlerThread?.apply { if (isAlive) quit() }
    bookmarkHeartbeatSyncHandlerThread = null
    bookmarkHeartbeatSyncHandler = null
    isBookmarkHeartbeatSyncStarted = false
    playbackStateChangeObserver = PlaybackState.IDLE
    bookmarkResetCompleted.add(player.hashCode())
    logger.trace { "Bookmarks reset for player ${player.hashCode()}" }
}

/**
 * Creates a background HandlerThread and builds the handler on its looper from the preferred
 * values as they are now. If no service is stored, no handler is built and nothing is scheduled.
 */
private fun startBookmarkHeartbeatSync(player: Player) {
    bookmarkHeartbeatSyncHandlerThread = HandlerThread(
        ComposablePlayer::class.java.simpleName, Process.THREAD_PRIORITY_BACKGROUND
    ).apply {
        start()
        isBookmarkHeartbeatSyncStarted = true
        bookmarkHeartbeatSyncHandler = preferredBookmarksService?.let { bookmarksService ->
            BookmarkHeartbeatSyncHandler(
                looper,
                player,
                preferredAssetID,
                bookmarksService,
                preferredBookmarkSyncIntervalMs,
                preferredBookmarkDeleteThreshold,
                preferredBookmarkDeleteThresholdPositionMs,
                preferredSeasonId,
                preferredEpisodeId,
                preferredSeasonNumber,
                preferredEpisodeNumber,
                preferredMusicId,
                preferredMode,
                preferredContentType
            )
        }
        logger.trace { "Started Bookmark Heartbeat" }
    }
    // The first heartbeat is scheduled only after the thread has started and the handler exists.
    bookmarkHeartbeatSyncHandler?.scheduleNextHeartbeat()
}

/**
 * Quits the thread and clears the references, so a later start builds a new thread and handler.
 */
private fun stopBookmarkHeartbeatSync() {
    bookmarkHeartbeatSyncHandlerThread?.apply { if (isAlive) quit() }
    bookmarkHeartbeatSyncHandlerThread = null
    bookmarkHeartbeatSyncHandler = null
    isBookmarkHeartbeatSyncStarted = false
    logger.trace { "Stopped Bookmark Heartbeat" }
}
