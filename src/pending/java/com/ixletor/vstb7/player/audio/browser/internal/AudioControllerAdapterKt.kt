/*
 * Defines shared top-level values for the audio controller adapter: a log tag, an empty playback
 * state and a logger created on first use.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.support.v4.media.session.PlaybackStateCompat
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val AUDIO_CONTROLLER_ADAPTER_TAG = "AUDIO_MBS_CONTROLLER"

/**
 * Reports STATE_NONE at position 0 with playback speed 0.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 0F).build()

/**
 * The platform factory is asked for this logger only on first access.
 */
val audioControllerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_CONTROLLER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
