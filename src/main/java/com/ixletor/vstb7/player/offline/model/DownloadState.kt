package com.ixletor.vstb7.player.offline.model

/**
 * State of a [com.ixletor.vstb7.player.offline.Download].
 */
enum class DownloadState {
    /** Waiting to be started. */
    QUEUED,
    /** Being downloaded. */
    DOWNLOADING,
    /** Stopped by the application. */
    PAUSED,
    /** Completely downloaded. */
    COMPLETED,
    /** Failed and will not be retried. */
    FAILED,
    /** Being removed. */
    REMOVING,
    /** In a state the download manager does not know. */
    STALE
}
