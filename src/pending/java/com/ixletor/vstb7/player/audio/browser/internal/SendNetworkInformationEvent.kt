/*
 * Reports the adapter's network information to a listener as auxiliary event 205.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private class SendNetworkInformationEvent(private val adapter: AudioControllerAdapter) : (PlayerAdapter.Listener) -> Unit {
    override fun invoke(listener: PlayerAdapter.Listener) {
        sendNetworkInformation(listener)
    }

    private fun sendNetworkInformation(listener: PlayerAdapter.Listener) {
        // networkInformation is read from the adapter on each invocation, not at construction, so
        // each listener gets the value current at call time.
        listener.onAuxiliaryEvent(
            205,
            adapter.networkInformation
        )
    }
}
