package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player

/**
 * The purpose of this function is to notify an update in the playback progress
 */
internal class ProgressUpdateNotifier(
    private val position: Long,
    private val duration: Long,
) : (Player.Listener) -> Unit {
    /**
     * Both arguments are Long, so swapping position and duration would still compile; keep this
     * order.
     */
    override fun invoke(listener: Player.Listener) = listener.onProgressUpdate(position, duration)
}
