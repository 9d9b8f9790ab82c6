package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Reads the device volume of the player and releases the latch
 */
internal fun readDeviceAudioVolume(
    volume: Ref.IntRef,
    player: ExoPlayer,
    latch: CountDownLatch,
) {
    // Written before countDown, so the thread waiting on the latch sees it.
    volume.element = player.deviceVolume
    latch.countDown()
}
