package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.audio.browser.internal.CoreAudioPlayer.PlayerStateInfo

/**
 * This function is responsible for notifying a change into state of the audio player.
 */
internal class PlayerStateChangeNotifier(
    private val info: PlayerStateInfo
) : (Player.Listener) -> Unit {

    override fun invoke(listener: Player.Listener) {
        // Positional destructuring takes the first three components of PlayerStateInfo, so
        // reordering its properties changes what is passed.
        val (state, error, errorRecoverability) = info
        listener.onStateChange(state, error, errorRecoverability)
    }
}
