/*
 * Receives DRM session callbacks and records each one in the trace log. Every override first runs
 * the listener's inherited default behaviour and then logs, so any default handling happens before
 * the trace line is written. All six callbacks log the same "enter" text, so the log shows that an
 * event fired but not which one or with what arguments.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.source.MediaSource
import com.ixletor.vstb7.logging.Logger

/**
 * Listens to DRM session events and traces them
 *
 */
internal class DashWidevineDrmSessionEventListener(
    private val logger: Logger,
) : DrmSessionEventListener {
    override fun onDrmSessionAcquired(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        state: Int,
    ) {
        super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state)
        // The message is the same in every callback, and the window index and media period are not
        // included.
        logger.trace { "enter" }
    }

    override fun onDrmKeysLoaded(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
    ) {
        super.onDrmKeysLoaded(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRemoved(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
    ) {
        super.onDrmKeysRemoved(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRestored(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
    ) {
        super.onDrmKeysRestored(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: java.lang.Exception,
    ) {
        // The error is passed only to the inherited handler; it is not logged, rethrown or stored
        // here.
        super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
        logger.trace { "enter" }
    }

    override fun onDrmSessionReleased(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
    ) {
        super.onDrmSessionReleased(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }
}
