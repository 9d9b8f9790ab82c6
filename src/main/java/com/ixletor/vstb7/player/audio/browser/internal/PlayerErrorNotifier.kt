package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player

/**
 * This function is responsible for notifying of an error to interesting listeners
 */
internal class PlayerErrorNotifier(
    private val error: Error
) : (Player.Listener) -> Unit {

    /**
     * The captured error is delivered unchanged, so one instance can serve every listener.
     */
    override fun invoke(listener: Player.Listener) = listener.onError(error)
}
