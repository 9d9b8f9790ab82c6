package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Reads the volume of the player and releases the latch
 */
internal fun readAudioVolume(
    volume: Ref.FloatRef,
    player: ExoPlayer,
    latch: CountDownLatch,
) {
    // The value is stored before the latch is released, so a thread returning from await sees it.
    volume.element = player.volume
    latch.countDown()
}
