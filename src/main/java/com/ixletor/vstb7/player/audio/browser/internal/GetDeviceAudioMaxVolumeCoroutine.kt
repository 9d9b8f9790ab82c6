/*
 * Stores the maximum volume from the controller's device info in the reference, then releases the
 * latch for a waiting thread.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.session.MediaController
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun GetDeviceAudioMaxVolumeCoroutine(
    controller: MediaController,
    maxVolume: Ref.IntRef,
    latch: CountDownLatch
) {
    maxVolume.element = controller.deviceInfo.maxVolume
    latch.countDown()
}
