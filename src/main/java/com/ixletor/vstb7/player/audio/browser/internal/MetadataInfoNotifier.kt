package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.info.playback.MetadataInformation

/**
 * The purpose of this function is to notify a change in meta data information.
 */
internal class MetadataInfoNotifier(private val info: Any?) : (Player.AuxiliaryListener) -> Unit {

    /**
     * Throws if info is null or not MetadataInformation, so callers must pass one.
     */
    override fun invoke(listener: Player.AuxiliaryListener) = listener.onMetadataInfoChanged(info as MetadataInformation)
}
