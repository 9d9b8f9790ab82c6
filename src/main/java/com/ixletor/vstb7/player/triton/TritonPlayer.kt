package com.ixletor.vstb7.player.triton

import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.triton.model.TritonAudioPlaybackSessionConfig
import com.ixletor.vstb7.player.triton.model.TritonAudioStreamConnectionConfig

/**
 * Triton Player interface
 *
 * A media player for playing audio content
 *
 * Note: this should be created by [TritonPlayerFactory.createTritonAudioPlayer]
 */
interface TritonPlayer: AdComposedPlayer {

    /**
     * Get the audio stream connection config for a specific audio stream.
     */
    val audioStreamConfig: TritonAudioStreamConnectionConfig

    /**
     * Get the nullable player notification properties to feed the configurable player notification.
     */
    val playerNotificationProperties: PlayerNotificationProperties?

    /**
     * Get the playback session configuration to establish Triton playback session.
     */
    val playbackSessionConfig: TritonAudioPlaybackSessionConfig

}
