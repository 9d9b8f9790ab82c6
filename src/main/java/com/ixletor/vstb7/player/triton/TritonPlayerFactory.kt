/*
 * Creates Triton audio players and covers the lifetime of the shared media controller adapter.
 * createTritonAudioPlayer passes its three configs and logger straight into a new
 * TritonAudioStreamPlayer. The other two methods only call the adapter's getInstance and destroy.
 */
package com.ixletor.vstb7.player.triton

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.triton.internal.TritonAudioStreamPlayer
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import com.ixletor.vstb7.player.triton.model.TritonAudioPlaybackSessionConfig
import com.ixletor.vstb7.player.triton.model.TritonAudioStreamConnectionConfig

/**
 * A factory that creates [TritonPlayer] instances
 */
class TritonPlayerFactory {

    companion object {

        /**
         * Creates a Triton music stream player
         */
        @JvmStatic
        fun createTritonAudioPlayer(streamConnectionConfig: TritonAudioStreamConnectionConfig,
                               playbackSessionConfig: TritonAudioPlaybackSessionConfig,
                               playerNotificationProperties: PlayerNotificationProperties,
                               logger: Logger = defaultPlayerLogger): TritonPlayer {
            // Kotlin callers may leave out logger to get defaultPlayerLogger. Java callers must
            // pass all four arguments, since there is no @JvmOverloads.
            return TritonAudioStreamPlayer(streamConnectionConfig, playbackSessionConfig, playerNotificationProperties,logger)
        }

        @JvmStatic
        fun prepareAudioPlayerService() {
            // The returned instance is discarded, so the call is made only for its effect.
            AudioContentMediaControllerAdapter.getInstance()
        }

        @JvmStatic
        fun releaseAudioPlayerService() {
            AudioContentMediaControllerAdapter.destroy()
        }

    }
}
