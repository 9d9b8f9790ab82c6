/*
 * Receives statistics for each finished playback session from the media3 stats listener, logs five
 * time totals for that session, and folds them into a running total that goes to the adapter. The
 * adapter is held only weakly, so once it has been collected the merged totals are dropped while
 * logging continues.
 */
package com.ixletor.vstb7.player.internal.exo.analytics

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import java.lang.ref.WeakReference
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener

internal class ExoPlaybackStatsListener(
    exoPlayerAdapter: ExoPlayerAdapter,
    private val exoLogger: Logger
) : PlaybackStatsListener.Callback {

    private val exoAdapterWeakRef = WeakReference<ExoPlayerAdapter>(exoPlayerAdapter)

    /**
     * Starts empty and grows with every session report. It is never reset here, so it covers every
     * session seen since construction.
     */
    private var combinedPlaybackStats: PlaybackStats = PlaybackStats.EMPTY

    private fun getRelevantStreamInformationAsString(playbackStats: PlaybackStats): String =
        StringBuilder().apply {
            appendLine("Total play time = ${playbackStats.totalPlayTimeMs}")
            appendLine("Total paused time = ${playbackStats.totalPausedTimeMs}")
            appendLine("Total wait time = ${playbackStats.totalWaitTimeMs}")
            appendLine("Total rebuffer time = ${playbackStats.totalRebufferTimeMs}")
            appendLine("Total seek time = ${playbackStats.totalSeekTimeMs}")
        }.toString()

    override fun onPlaybackStatsReady(eventTime: AnalyticsListener.EventTime, playbackStats: PlaybackStats) {
        combinedPlaybackStats = PlaybackStats.merge(playbackStats, combinedPlaybackStats)
        exoLogger.info { "Current playback stats: ${getRelevantStreamInformationAsString(playbackStats)}" }
        // Passes the cumulative stats, not the single session logged above.
        exoAdapterWeakRef.get()?.handlePlaybackStatsReady(combinedPlaybackStats)
    }

}
