/*
 * Reports the adapter's stream information to a listener as auxiliary event 206.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private class SendStreamInformationEvent(private val adapter: AudioControllerAdapter) : (PlayerAdapter.Listener) -> Unit {
    override fun invoke(listener: PlayerAdapter.Listener) {
        sendStreamInformation(listener)
    }

    private fun sendStreamInformation(listener: PlayerAdapter.Listener) {
        // streamInformation is read from the adapter on each invocation, not at construction, so
        // each listener gets the value current at call time.
        listener.onAuxiliaryEvent(
            206,
            adapter.streamInformation
        )
    }
}
