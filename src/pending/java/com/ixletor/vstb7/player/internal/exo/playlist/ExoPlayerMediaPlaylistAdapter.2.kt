package com.ixletor.vstb7.player.internal.exo.playlist

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val EXO_PLAYLIST_ADAPTER_TAG: String = "EXO_PLAYLIST_ADAPTER"
/**
 * Created on first use, so the platform factory is not touched until something logs.
 */
val defaultPlaylistAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(EXO_PLAYLIST_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
