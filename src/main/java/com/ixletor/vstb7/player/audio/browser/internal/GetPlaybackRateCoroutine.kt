/*
 * Stores the controller's current playback speed in the reference, then releases the latch for a
 * waiting thread.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.session.MediaController
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun GetPlaybackRateCoroutine(
    rate: Ref.FloatRef,
    controller: MediaController,
    latch: CountDownLatch
) {
    rate.element = controller.playbackParameters.speed
    latch.countDown()
}
