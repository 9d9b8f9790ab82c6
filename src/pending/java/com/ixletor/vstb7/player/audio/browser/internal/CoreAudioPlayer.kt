package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal const val CORE_AUDIO_PLAYER_TAG = "AUDIO_MBS_CORE_PLAYER"
/**
 * Built lazily, so the platform factory is first asked for a logger only when something logs.
 */
internal val coreAudioPlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CORE_AUDIO_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
