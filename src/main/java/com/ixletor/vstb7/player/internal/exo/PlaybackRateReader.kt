package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Reads the playback rate of the player and releases the latch
 */
internal fun readPlaybackRate(
    rate: Ref.FloatRef,
    player: ExoPlayer,
    latch: CountDownLatch,
) {
    // Only speed is copied; the pitch in the playback parameters is ignored.
    rate.element = player.playbackParameters.speed
    latch.countDown()
}
