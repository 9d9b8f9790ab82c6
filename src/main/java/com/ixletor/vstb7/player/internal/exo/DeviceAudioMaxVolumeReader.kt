package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Reads the maximum volume of the device and releases the latch
 */
internal fun readDeviceAudioMaxVolume(
    maxVolume: Ref.IntRef,
    player: ExoPlayer,
    latch: CountDownLatch,
) {
    // The maximum comes from the player's device info, not from the player volume.
    maxVolume.element = player.deviceInfo.maxVolume
    // Must stay after the write so the waiting thread reads the filled value.
    latch.countDown()
}
