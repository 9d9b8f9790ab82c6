package com.ixletor.vstb7.shorts.internal

import android.widget.FrameLayout
import com.ixletor.vstb7.shorts.internal.model.PlaybackInfo
import com.ixletor.vstb7.shorts.model.MicrodramaVideo
import kotlinx.coroutines.flow.StateFlow

/**
 * Players are keyed by page index. Every call addresses one page's player except preloadPages and
 * cleanup, so callers must keep the same indices that VerticalPager reports.
 */
internal interface PlayerManager {
    // Create a player for the specific page with video surface
    fun createPlayerForPage(
        page: Int,
        video: MicrodramaVideo,
        isCurrentPage: Boolean
    ): FrameLayout

    // Control playback for specific page
    fun playPage(page: Int)
    fun pausePage(page: Int)
    /**
     * Used when the visible page changes, so that at most the current page keeps playing.
     */
    fun pauseAllExcept(currentPage: Int)
    fun togglePlayPause(page: Int): Boolean
    fun seek(page: Int, position: Long)
    fun setMute(page: Int, newValue: Boolean)
    // Reset the stream end state for a specific page
    fun resetStreamEnd(page: Int)

    // Get playback info flow for specific page
    fun getPlaybackInfoFlow(page: Int): StateFlow<PlaybackInfo>

    // Check if a player exists for the specific page
    fun hasPlayerForPage(page: Int): Boolean

    // Remove player for specific page
    fun removePlayer(page: Int)

    // Preload for the specific set of pages (window management)
    fun preloadPages(pagesToLoad: Set<Int>, videos: List<MicrodramaVideo>, currentPage: Int)

    // Clean up all resources
    fun cleanup()
}
