/*
 * Singleton function that forwards event code 103 to whichever listener it receives.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

internal object EventSender103: Function1<PlayerAdapter.Listener, Unit> {
    override fun invoke(listener: PlayerAdapter.Listener) {
        listener.onEvent(103)
    }
}
