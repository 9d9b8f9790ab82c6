package com.ixletor.vstb7.player.internal.exo

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

/**
 * Sets the playback parameters of the player
 */
internal fun writePlaybackRate(
    player: ExoPlayer,
    parameters: PlaybackParameters,
) {
    // Replaces both speed and pitch with the supplied parameters.
    player.setPlaybackParameters(parameters)
}
