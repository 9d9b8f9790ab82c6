package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.info.playback.NetworkInformation

/**
 * The purpose of this function is to notify a change in network information.
 */
internal class NetworkInfoNotifier(
    private val info: Any?
) : (Player.AuxiliaryListener) -> Unit {

    /**
     * A null or non-NetworkInformation value falls back to a default instance.
     */
    override fun invoke(listener: Player.AuxiliaryListener) = (info as? NetworkInformation ?: NetworkInformation()).let(listener::onNetworkInfoChanged)
}
