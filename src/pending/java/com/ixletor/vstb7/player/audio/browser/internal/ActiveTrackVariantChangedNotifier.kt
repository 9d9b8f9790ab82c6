/*
 * Tells a listener which track variant is now active: it reads the changed track's type, asks the
 * player's adapter for the active variant of that type, and forwards that result.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * The purpose of this function is to notify listeners regarding when the active track variant changes.
 */
internal class ActiveTrackVariantChangedNotifier(
    private val track: Any?,
    private val player: CoreAudioPlayer
) : (Player.Listener) -> Unit {

    override fun invoke(listener: Player.Listener) {
        // The track must be a TrackVariantInfo, or this cast throws.
        val activeVariant = when ((track as TrackVariantInfo).type) {
            TrackVariantInfo.Type.AUDIO -> player.playerAdapter.activeTrackVariant(TrackVariantInfo.Type.AUDIO)
            TrackVariantInfo.Type.TEXT -> player.playerAdapter.activeTrackVariant(TrackVariantInfo.Type.TEXT)
            TrackVariantInfo.Type.VIDEO -> player.playerAdapter.activeTrackVariant(TrackVariantInfo.Type.VIDEO)
            // Unknown types are logged and the listener is not called.
            TrackVariantInfo.Type.UNKNOWN -> {
                coreAudioPlayerLogger.error(UnknownTrackTypeLogMessage(track))
                return
            }
        }
        listener.onActiveTrackVariantChanged(activeVariant)
    }
}
