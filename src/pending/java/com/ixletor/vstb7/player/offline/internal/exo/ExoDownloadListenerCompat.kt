/*
 * Provides a download manager listener whose callbacks only write trace lines, so a subclass can
 * override just the events it needs. None of these overrides holds state, so a subclass that
 * overrides an event without calling super simply loses that event's trace line. The Keep
 * annotation stops code shrinking from removing or renaming the class.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import androidx.annotation.Keep
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.ixletor.vstb7.logging.Logger

/**
 * An exo [DownloadManager.Listener] that only traces events and can be overridden for specific needs
 *
 */
@Keep
abstract class ExoDownloadListenerCompat(
    private val exoLogger: Logger,
) : DownloadManager.Listener {
    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        // Neither the download's state nor finalException is logged.
        exoLogger.trace { "enter" }
    }

    override fun onDownloadRemoved(
        downloadManager: DownloadManager,
        download: Download,
    ) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadsPausedChanged(
        downloadManager: DownloadManager,
        downloadsPaused: Boolean,
    ) {
        exoLogger.trace { "enter" }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        exoLogger.trace { "enter" }
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        exoLogger.trace { "enter" }
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int,
    ) {
        exoLogger.trace { "Requirements state has changed: $requirements" }
        // The unmet requirements are logged as a raw integer rather than decoded.
        exoLogger.trace { "Requirements that are not met: $notMetRequirements" }
    }
}
