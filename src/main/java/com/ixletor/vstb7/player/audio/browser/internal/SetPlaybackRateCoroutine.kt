/*
 * Applies the given speed and pitch parameters to the controller in one call.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import androidx.media3.common.PlaybackParameters
import androidx.media3.session.MediaController

internal fun SetPlaybackRateCoroutine(
    controller: MediaController,
    rate: PlaybackParameters
) {
    controller.setPlaybackParameters(rate)
}
