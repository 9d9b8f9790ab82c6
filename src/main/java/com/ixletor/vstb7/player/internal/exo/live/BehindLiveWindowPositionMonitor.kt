package com.ixletor.vstb7.player.internal.exo.live

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.model.LiveStreamMonitorConfiguration
import java.lang.ref.WeakReference

/**
 * This class monitors the playback position of the media item in the [ExoPlayer].
 * In case the [ExoPlayer] is playing LIVE stream and the player reaches certain
 * threshold of the current window we try seek to default position of the window
 * to prevent [BehindLiveWindowException].
 *
 * @param liveStreamMonitorConfiguration contains configuration for LIVE stream monitoring
 * @param exoPlayer instance of the [ExoPlayer]
 * @param adapterLogger instance of the [Logger] tagged for the adapter
 */
internal class BehindLiveWindowPositionMonitor(
    private val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration,
    private val exoPlayer: WeakReference<ExoPlayer>,
    private val adapterLogger: Logger = defaultAdapterLogger
) {

    /**
     * Latest known [Timeline.Window] of the player. It is used to decide whether
     * the player is in LIVE playback mode.
     */
    private var latestWindow: Timeline.Window?

    /**
     * Timestamp when the LIVE monitoring has started
     */
    var monitoringStartTimeStampMs: Long

    /**
     * The start timestamp uses elapsedRealtime, so wall-clock changes do not affect it. If the
     * player is already gone here, latestWindow stays null and monitoring never runs.
     */
    init {
        monitoringStartTimeStampMs = SystemClock.elapsedRealtime()
        latestWindow = exoPlayer.get()?.let { getLatestWindow(it) }
    }

    /**
     * Method calculates position of the given window against live edge position
     * (the closer to 100 the closer is currently played window position to the default
     * position).
     *
     * @return percentage position of the currently played window to LIVE edge
     */
    private fun calculateCurrentWindowPositionPercentage(): Int {
        // -1 means the ratio could not be computed; callers treat any negative value as "threshold
        // not reached".
        var percentage = -1

        val timeline = exoPlayer.get()?.currentTimeline
        // A missing timeline is not treated as empty
        val isTimelineEmpty = timeline?.isEmpty ?: false

        if (isTimelineEmpty) {
            adapterLogger.trace { "Timeline is empty" }
            return percentage
        }

        val videoPlayer = exoPlayer.get()
        val window = if (videoPlayer != null && timeline != null) {
            timeline.getWindow(videoPlayer.currentWindowIndex, Timeline.Window())
        } else {
            null
        }

        val windowLiveEdgePositionMs: Long? = window?.defaultPositionMs
        adapterLogger.trace { "Current window live edge position: $windowLiveEdgePositionMs" }

        // Zero would cause a division by zero, and TIME_UNSET is a sentinel rather than a real
        // position. A null edge passes this check and is handled below.
        if (windowLiveEdgePositionMs == 0L || windowLiveEdgePositionMs == C.TIME_UNSET) {
            return percentage
        }

        val windowPositionMs = exoPlayer.get()?.currentPosition
        adapterLogger.trace { "Current window position: $windowPositionMs" }

        if (windowPositionMs != null && windowLiveEdgePositionMs != null) {
            // Multiplying before dividing keeps integer precision: 27000 ms of a 30000 ms edge
            // gives 90. Values past the edge are clamped to 100, and negative ones to 0.
            percentage = (windowPositionMs * 100 / windowLiveEdgePositionMs).toInt().coerceIn(0..100)
        }

        adapterLogger.trace { "Current window position to live edge position ratio: $percentage" }
        return percentage
    }

    /**
     * Method checks whether one of two monitoring conditions is fulfilled:
     * 1. the currently played window position is behind the configured live edge position
     *    threshold
     * 2. loader buffered threshold of the currently played window was reached
     * @return true if the player is behind the threshold, false otherwise
     */
    private fun isCurrentWindowPositionLimitReached(): Boolean {
        val percentage = calculateCurrentWindowPositionPercentage()
        // The lower bound excludes the -1 "unknown" result. The threshold itself counts as
        // reached, so a threshold of 90 triggers at exactly 90.
        if (percentage >= 0 && percentage <= liveStreamMonitorConfiguration.liveEdgePositionThreshold) {
            adapterLogger.trace {
                "Current window position reached the percentage threshold: " +
                        liveStreamMonitorConfiguration.liveEdgePositionThreshold
            }
            return true
        } else {
            // The buffered check runs only when the position rule did not trigger, which includes
            // the case where the ratio was unknown.
            val bufferedPosition = exoPlayer.get()?.bufferedPercentage


            adapterLogger.trace { "Current window percentage up to which data is buffered: $bufferedPosition" }
            // The range is inclusive at both ends, so 0% buffered always counts as reaching the
            // threshold.
            return if (bufferedPosition != null &&
                (0..liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold)
                    .contains(bufferedPosition)
            ) {
                adapterLogger.trace {
                    "Current window position reached the ${liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold} " +
                            "buffered percentage threshold"
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Method seeks the currently played live window back to the default
     * (live edge) position. The seeking is executed only when the current
     * media item is live.
     */
    private fun restoreCurrentWindowPlaybackPosition() {
        // Liveness is checked again at seek time because the media item may have changed since the
        // conditions were evaluated.
        if (exoPlayer.get()?.isCurrentMediaItemLive == true) {
            adapterLogger.trace { "Seeking to default position" }
            // The player is looked up again, so if it has been collected since the check, the seek
            // is skipped.
            exoPlayer.get()?.seekToDefaultPosition()
        }
    }

    /**
     * Method checks whether the player is in LIVE playback mode based on the latest
     * known window, stores the current latest window and then checks two rules:
     *      a. the currently played window position is behind the configured live edge position
     *         threshold
     *      b. loader buffered threshold of the currently played window was reached
     * If either of the two monitoring rule thresholds are reached, we try restore
     * the currently played window to the default (live edge) position.
     */
    fun checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired() {
        adapterLogger.trace { "Live Window Position check started" }
        val window = latestWindow
        // latestWindow is refreshed only inside this branch, so a null window at construction
        // disables every later check.
        if (window != null) {
            val player = exoPlayer.get()
            if (player != null) {
                // Live mode is judged against the previous window before it is replaced.
                // Refreshing first would compare the player with its own current window.
                val isInLivePlaybackMode = isPlayerInLivePlaybackMode(player, window)
                latestWindow = getLatestWindow(player)
                if (isInLivePlaybackMode) {
                    adapterLogger.trace { "Player in LIVE playback mode" }
                    if (isCurrentWindowPositionLimitReached()) {
                        restoreCurrentWindowPlaybackPosition()
                    }
                } else {
                    adapterLogger.trace { "Player NOT in LIVE playback mode" }
                }
            }
        }
    }
}
