/*
 * Captures position, percentage and timescale once, then reports them as event 104 to each
 * listener it is invoked on.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.PlayerAdapter

private class SendEvent104(
    private val position: Long,
    private val percentage: Long,
    private val timescale: Long
) : (PlayerAdapter.Listener) -> Unit {
    override fun invoke(listener: PlayerAdapter.Listener) {
        sendEvent104(listener)
    }

    private fun sendEvent104(listener: PlayerAdapter.Listener) {
        // The listener receives code 104 first, then position, percentage and timescale exactly as
        // given, with no conversion between them.
        listener.onEvent(
            104,
            position,
            percentage,
            timescale
        )
    }
}
