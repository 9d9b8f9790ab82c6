/*
 * Traces media3 DRM session events without acting on them. Each of the six overrides first calls
 * the interface default and then logs the same fixed message. The window index, media period id,
 * session state and error are therefore never written to the log.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import com.ixletor.vstb7.logging.Logger
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource

internal class DashWidevineDrmSessionEventListener (
    private val logger: Logger
) : DrmSessionEventListener {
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
        // The exception itself is not logged; only the fixed trace message is.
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
