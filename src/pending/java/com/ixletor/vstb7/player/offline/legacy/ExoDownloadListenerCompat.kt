package com.ixletor.vstb7.player.offline.legacy

import androidx.annotation.Keep
import com.ixletor.vstb7.logging.Logger
import l6.c_2
import l6.p_2
import m6.a_2

/**
 * Kept so code shrinking does not strip or rename these callback overrides.
 */
@Keep
internal abstract class ExoDownloadListenerCompat(private val exoLogger: Logger) :
    p_2.d_2 {

    /**
     * Every callback only traces, so subclasses override just the events they handle.
     */
    override fun onDownloadChanged(
        downloadManager: p_2,
        download: c_2,
        finalException: Exception?
    ) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadRemoved(downloadManager: p_2, download: c_2) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadsPausedChanged(downloadManager: p_2, downloadsPaused: Boolean) {
        exoLogger.trace { "enter" }
    }

    override fun onIdle(downloadManager: p_2) {
        exoLogger.trace { "enter" }
    }

    override fun onInitialized(downloadManager: p_2) {
        exoLogger.trace { "enter" }
    }

    override fun onRequirementsStateChanged(
        downloadManager: p_2,
        requirements: a_2,
        notMetRequirements: Int
    ) {
        // The unmet requirements are logged as a raw integer.
        exoLogger.trace {  "Requirements state has changed: $requirements" }
        exoLogger.trace {  "Requirements that are not met: $notMetRequirements" }
    }
}
