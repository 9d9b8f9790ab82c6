/*
 * Turns a listener call into a raw Play player event, and only CoreAudioPlayer listeners receive
 * it.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.PlayerEvent

private object SendPlayEvent : (PlayerAdapter.Listener) -> Unit {

    private fun sendPlay(listener: PlayerAdapter.Listener) {
        // Listeners of any other type are skipped silently, with no event and no error.
        if (listener is CoreAudioPlayer) {
            listener.send(PlayerEvent.RawPlayerEvent.Play)
        }
    }

    override fun invoke(listener: PlayerAdapter.Listener) {
        sendPlay(listener)
    }
}
