package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player

/**
 * This function is responsible for notifying when recovery flow has ended
 */
internal object RecoveryFlowEndedNotifier : (Player.Listener) -> Unit {

    /**
     * Stateless, so a single object is shared for every notification.
     */
    override fun invoke(listener: Player.Listener) = listener.onPlaybackRecoveryFlowEnded()
}
