/*
 * Reports the adapter's volume to a listener as auxiliary event 208.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private class SendVolumeEvent(private val adapter: AudioControllerAdapter) : (PlayerAdapter.Listener) -> Unit{

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendVolume(listener)
    }
    
    private fun sendVolume(listener: PlayerAdapter.Listener) {
        // volume is read from the adapter on each invocation, so repeated calls reflect its
        // current value.
        listener.onAuxiliaryEvent(208, adapter.volume)
    }
}
