package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG = "AUDIO_MEDIA_CONTROLLER_ADAPTER"

/**
 * Built on first access, then shared by every caller in this package.
 */
val audioMediaControllerAdapterLogger : Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

private const val THREAD_SYNC_TIMEOUT = 5L

private const val MAX_PLAYBACK_RATE = 1f

private const val MIN_PLAYBACK_RATE = 0f
