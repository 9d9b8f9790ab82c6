package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer

/**
 * Sets the volume of the player
 */
internal fun writeAudioVolume(
    player: ExoPlayer,
    volume: Float,
) {
    // Sets player gain, not device volume; the value passes through unclamped.
    player.volume = volume
}
