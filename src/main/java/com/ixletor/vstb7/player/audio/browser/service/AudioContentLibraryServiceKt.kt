/*
 * Provides one logger for the audio media library service code, tagged with
 * AUDIO_MEDIA_LIBRARY_SERVICE_TAG and prefixed with call-site information.
 */
package com.ixletor.vstb7.player.audio.browser.service

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val AUDIO_MEDIA_LIBRARY_SERVICE_TAG = "AUDIO_MEDIA_LIBRARY_SERVICE"

/**
 * Created on the first read of audioMediaLibraryServiceLogger, after which the same instance is
 * returned.
 */
private val audioMediaLibraryServiceLoggerDelegate by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_LIBRARY_SERVICE_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

val audioMediaLibraryServiceLogger: Logger get() = audioMediaLibraryServiceLoggerDelegate
