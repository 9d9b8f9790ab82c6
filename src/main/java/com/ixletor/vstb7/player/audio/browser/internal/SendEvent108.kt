/*
 * Sends event code 108, with no extra values, to the listener it is invoked with.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private object SendEvent108 : (PlayerAdapter.Listener) -> Unit {

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendEvent108(listener)
    }

    private fun sendEvent108(listener: PlayerAdapter.Listener) {
        listener.onEvent(108)
    }

}
