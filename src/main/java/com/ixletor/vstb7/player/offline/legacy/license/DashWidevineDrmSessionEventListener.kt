/*
 * Logs a trace entry for each DRM session event the media pipeline reports: keys loaded, removed
 * and restored, a session acquired or released, and session manager errors. Each override first
 * calls the interface's default method and then only logs the fixed text "enter". The window
 * index, period id, state and error are not recorded.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.logging.Logger
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource

class DashWidevineDrmSessionEventListener(private val logger: Logger) : DrmSessionEventListener {
    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysLoaded(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRemoved(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRestored(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmSessionAcquired(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        state: Int
    ) {
        super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state)
        logger.trace { "enter" }
    }

    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: Exception
    ) {
        // The error is passed to the default method but not logged, so the trace only shows that
        // the callback ran.
        super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
        logger.trace { "enter" }
    }

    override fun onDrmSessionReleased(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?
    ) {
        super.onDrmSessionReleased(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }
}
