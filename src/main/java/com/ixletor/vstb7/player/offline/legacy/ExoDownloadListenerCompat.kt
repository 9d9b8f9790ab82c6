/*
 * Base DownloadManager listener whose callbacks only write trace logs. A subclass can override
 * just the events it cares about, and the rest stay logged no-ops. The same logger is used for
 * every callback.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.annotation.Keep
import com.ixletor.vstb7.logging.Logger
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements

@Keep
abstract class ExoDownloadListenerCompat(private val exoLogger: Logger) :
    DownloadManager.Listener {

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        // Only the entry is traced; the manager and download are not inspected.
        exoLogger.trace { "enter" }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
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
        notMetRequirements: Int
    ) {
        // Each message is a separate lazy trace call, so the strings are built only when trace
        // logging is on.
        exoLogger.trace {  "Requirements state has changed: $requirements" }
        // The not-met requirements value is logged as its raw integer.
        exoLogger.trace {  "Requirements that are not met: $notMetRequirements" }
    }
}
