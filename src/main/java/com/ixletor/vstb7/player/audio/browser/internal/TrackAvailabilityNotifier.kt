package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player

/**
 * The purpose of this function is to notify a listener when the track availability changes
 */
internal object TrackAvailabilityNotifier : (Player.Listener) -> Unit {

    /**
     * Stateless, so a single object is shared for every notification.
     */
    override fun invoke(listener: Player.Listener) = listener.onTrackAvailabilityChanged()
}
