package com.ixletor.vstb7.player.audio.browser.internal

import android.widget.FrameLayout
import com.ixletor.vstb7.player.Player

/**
 * This function is responsible for notifying when the player view is available
 */
internal class PlayerViewAvailableNotifier(private val layout: FrameLayout) : (Player.Listener) -> Unit {

    /**
     * Every listener receives the same layout instance.
     */
    override fun invoke(listener: Player.Listener) = listener.onPlayerViewAvailable(layout)
}
