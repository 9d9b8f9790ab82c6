package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.info.playback.StreamInformation

/**
 * The purpose of this function is to notify a change in stream information.
 */
internal class StreamInfoNotifier(
    private val info: Any?,
    private val player: CoreAudioPlayer
) : (Player.AuxiliaryListener) -> Unit {

    override fun invoke(listener: Player.AuxiliaryListener) {
        (info as? StreamInformation ?: StreamInformation()).run {
            listener.onStreamInfoChanged(this)
            // Runs after the listener is notified; skipped when the monitor is null.
            player.videoFrameProcessingOffsetMonitor?.adaptMaxBitRateOnLowVideoFrameProcessingOffset(this)
        }
    }
}
