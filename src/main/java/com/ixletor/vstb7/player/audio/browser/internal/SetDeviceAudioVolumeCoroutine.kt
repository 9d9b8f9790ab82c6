/*
 * Sets the controller's device volume to the given value, with no flags.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.session.MediaController

internal fun SetDeviceAudioVolumeCoroutine(controller: MediaController, volume: Int) {
    controller.setDeviceVolume(volume, 0)
}
