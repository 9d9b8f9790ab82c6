package com.ixletor.vstb7.player.offline

import com.ixletor.vstb7.player.offline.model.DownloadState

/**
 * Represents a Download and provides methods for download management.
 */
interface Download {
    /**
     * This is the identifier of the download.
     */
    val   id: String

    /**
     * This is the media URL that used to start the download.
     */
    val   mediaURL: String

    /**
     * Provides previously set metadata string for a download.
     */
    val   metadata: String

    /**
     * This is the current state of the download.
     */
    val   state: DownloadState

    /**
     * This is the progress percent of the current download.
     */
    val   progressPercent: Float

    /**
     * This is the expiration time of the download in milliseconds.
     */
    var   expiration: Long
}
