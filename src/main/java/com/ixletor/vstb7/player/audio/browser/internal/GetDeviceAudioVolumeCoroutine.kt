/*
 * Stores the controller's device volume in the reference, then releases the latch so a waiting
 * thread can read it.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.session.MediaController
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun GetDeviceAudioVolumeCoroutine(
    volume: Ref.IntRef,
    controller: MediaController,
    latch: CountDownLatch
) {
    volume.element = controller.deviceVolume
    latch.countDown()
}
