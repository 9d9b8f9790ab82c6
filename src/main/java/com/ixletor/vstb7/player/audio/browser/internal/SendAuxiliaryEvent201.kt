/*
 * Forwards auxiliary event code 201, with no payload, to the listener it is invoked with.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private object SendAuxiliaryEvent201 : (PlayerAdapter.Listener) -> Unit {

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendAuxiliary201(listener)
    }

    private fun sendAuxiliary201(listener: PlayerAdapter.Listener) {
        listener.onAuxiliaryEvent(201)
    }

}
