package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer

/**
 * Sets the device volume of the player without volume flags
 */
internal fun writeDeviceAudioVolume(
    player: ExoPlayer,
    volume: Int,
) {
    // Zero flags requests no system volume UI and no feedback sound.
    player.setDeviceVolume(volume, 0)
}
