/*
 * Forwards auxiliary event code 212, with no payload, to the listener it is invoked with.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private object SendAuxiliaryEvent212 : (PlayerAdapter.Listener) -> Unit {

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendAuxiliary212(listener)
    }

    private fun sendAuxiliary212(listener: PlayerAdapter.Listener) {
        listener.onAuxiliaryEvent(212)
    }

}
