/*
 * Resolves the promise of a stop call once the player reports IDLE, after removing the listener
 * the module currently holds in playerIdleStateNotifier. Other playback states are ignored.
 */
package com.ixletor.playback

import com.facebook.react.bridge.Promise
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState

class QpNxgPlayerModuleStopListener(
    private val player: Player,
    private val module: QpNxgPlayerModule,
    private val promise: Promise
) : Player.Listener {

    override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
        if (playbackState == PlaybackState.IDLE) {
            module.playerIdleStateNotifier?.let { player.removeListener(it) }
            promise.resolve(null)
        }
    }
}
