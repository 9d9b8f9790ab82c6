/*
 * Holds the audio service's log tag and a shared logger, which is built lazily on first use with
 * that tag, call-site prefixes and the default verbosity level.
 */
package com.ixletor.vstb7.player.audio.browser.service

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val AUDIO_SERVICE_TAG = "AUDIO_MBS"
private const val HR_TO_MS_CONVERSION_FACTOR = 60 * 60 * 1000
private const val MEDIA_EMPTY_ROOT_ID = "empty_root_id"
val audioServiceLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_SERVICE_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
