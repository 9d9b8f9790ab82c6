/*
 * Holds one error from construction and passes that same error to every listener it is invoked on.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlayerAdapter

private class SendErrorEvent(private val error: Error) : (PlayerAdapter.Listener) -> Unit {
    override fun invoke(listener: PlayerAdapter.Listener) {
        sendError(listener)
    }

    private fun sendError(listener: PlayerAdapter.Listener) {
        listener.onError(error)
    }
}
