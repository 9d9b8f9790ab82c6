/*
 * Reports playback speed to a listener as auxiliary event 210, paired with a rate precision mode.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private class SendPlaybackSpeedEvent(
    private val adapter: AudioControllerAdapter,
    private val ratePrecisionMode: Int?
) : (PlayerAdapter.Listener) -> Unit {

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendPlaybackSpeed(listener)
    }

    private fun sendPlaybackSpeed(listener: PlayerAdapter.Listener) {
        // The payload is a Pair of the adapter's playbackSpeed, read on each call, and the
        // precision mode fixed at construction, which may be null.
        listener.onAuxiliaryEvent(
            210,
            Pair(adapter.playbackSpeed,ratePrecisionMode)
        )
    }

}
