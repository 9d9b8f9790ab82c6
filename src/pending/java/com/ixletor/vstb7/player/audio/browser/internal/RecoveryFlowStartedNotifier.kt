package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player

/**
 * This function is responsible for notifying when a recovery flow has started for an error
 */
internal class RecoveryFlowStartedNotifier(
    private val error: Error
) : (Player.Listener) -> Unit {

    /**
     * The same captured error reaches every listener this instance is applied to.
     */
    override fun invoke(listener: Player.Listener) = listener.onPlaybackRecoveryFlowStarted(error)
}
