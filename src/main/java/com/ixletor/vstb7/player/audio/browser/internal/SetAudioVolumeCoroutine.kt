/*
 * Sets the controller's player volume to the given value.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.session.MediaController

internal fun SetAudioVolumeCoroutine(controller: MediaController, volume: Float) {
    controller.setVolume(volume)
}
