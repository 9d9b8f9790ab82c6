/*
 * Runs a bookmark heartbeat on the thread of the given Looper. scheduleNextHeartbeat posts a
 * delayed empty message, and handleMessage answers it. Below the delete threshold it saves the
 * player's position as a bookmark. Once the threshold is crossed it deletes the bookmark. It then
 * posts the next message, which keeps the cycle going. On live, ad or promo content it posts no
 * further message, so the cycle ends there. isThresholdReached is shared state: a put clears it
 * and a delete sets it, so repeated ticks past the threshold do not delete again.
 */
package com.ixletor.vstb7.bookmarks

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.ixletor.vstb7.bookmarks.internal.logger
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.player.Player

import kotlinx.coroutines.launch

internal class BookmarkHeartbeatSyncHandler(
    looper: Looper,
    private val player: Player,
    private val assetID: String,
    private val bookmarksService: BookmarksService,
    private val bookmarkSyncIntervalMs: Long,
    private val bookmarkDeleteThreshold: Float?,
    private val bookmarkDeleteThresholdPositionMs: Long?,
    private val seasonId: String?,
    private val episodeId: String?,
    private val seasonNumber: Int?,
    private val episodeNumber: Int?,
    private val musicId: String?,
    private val mode: Mode?,
    private val contentType: String?
) : Handler(looper) {

    fun scheduleNextHeartbeat() {
        logger.trace { "Scheduling next Bookmark Heartbeat" }
        // Message what is 0; after bookmarkSyncIntervalMs, for example 10000 ms, the looper thread
        // delivers it to handleMessage.
        this.sendEmptyMessageDelayed(0, bookmarkSyncIntervalMs)
    }

    override fun handleMessage(message: Message) {
        super.handleMessage(message)
        // This branch logs and returns without calling scheduleNextHeartbeat, so no later tick
        // happens on this handler.
        val isLiveOrAdsOrPromo = player.isLive || isPlayingAdOrPromo(player)
        if (isLiveOrAdsOrPromo) {
            logger.error { "Bookmarks not applicable for live / ad / promo" }
        } else {
            if (!hasPlaybackReachedThreshold(
                    player,
                    bookmarkDeleteThreshold,
                    bookmarkDeleteThresholdPositionMs
                )
            ) {
                logger.trace { "heartbeat bookmark put" }
                // The position is read when the coroutine runs, not when the message was handled.
                // If coroutineScope is null, nothing is sent.
                coroutineScope?.launch {
                    bookmarksService.putBookmark(
                        assetID = assetID,
                        positionMs = player.currentTimeInWindowMs,
                        seasonId = seasonId,
                        episodeId = episodeId,
                        seasonNumber = seasonNumber,
                        episodeNumber = episodeNumber,
                        musicId = musicId,
                        mode = mode,
                        contentType = contentType,
                    )
                    // The flag is cleared only after the put returns, so a later crossing of the
                    // threshold can delete again.
                    isThresholdReached = false
                }
            } else if (!isThresholdReached) {
                logger.trace { "heartbeat bookmark threshold reached, deleting bookmark" }
                coroutineScope?.launch {
                    // The flag is set only after this delete call returns, inside the coroutine,
                    // not when the branch is chosen.
                    bookmarksService.deleteBookmark(assetID, episodeId, mode)
                    isThresholdReached = true
                }
            }

            //need to schedule the next heartbeat
            scheduleNextHeartbeat()
        }
    }
}
