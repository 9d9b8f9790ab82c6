package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

// Dispatches player event code 110 with default values for the other arguments.
internal object EventSender110: Function1<PlayerAdapter.Listener, Unit> {
    override fun invoke(listener: PlayerAdapter.Listener) {
        // One stateless instance serves every listener, so it holds no state.
        listener.onEvent(110)
    }
}
