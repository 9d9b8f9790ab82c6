package com.ixletor.vstb7.player.offline.model

/**
 * Configuration for download/downloader tuning.
 */
data class DownloadProperties(
    /** Number of threads that run download tasks. */
    val maxDownloadTasks: Int = 3,
    /** Maximum number of downloads that run at the same time. */
    val maxParallelDownloads: Int = 3,
    /** Minimum number of times a download is retried before it fails. */
    val minRetryCount: Int = 5,
    /** Conditions that must all be met for downloads to proceed. */
    val requirements: List<DownloadRequirements> = listOf(DownloadRequirements.NETWORK),
    /** Whether completed downloads are purged when their license expires. */
    val downloadsAutoPurgeOnExpiry: Boolean = false
)
