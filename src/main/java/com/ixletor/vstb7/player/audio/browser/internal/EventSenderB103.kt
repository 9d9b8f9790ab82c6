/*
 * Singleton function that forwards event code 103, the same code EventSender103 sends, to
 * listeners.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

internal object EventSenderB103: Function1<PlayerAdapter.Listener, Unit> {
    override fun invoke(listener: PlayerAdapter.Listener) {
        listener.onEvent(103)
    }
}
