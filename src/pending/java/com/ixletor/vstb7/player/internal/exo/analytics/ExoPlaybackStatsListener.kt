package com.ixletor.vstb7.player.internal.exo.analytics

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import java.lang.ref.WeakReference
import z5.AnalyticsListener
import z5.PlaybackStats
import z5.PlaybackStatsListener

/**
 * Forwards a running stats value, built from every report so far, to the adapter.
 */
internal class ExoPlaybackStatsListener(
    exoPlayerAdapter: ExoPlayerAdapter,
    private val exoLogger: Logger
) : PlaybackStatsListener.Callback {

    /**
     * Held weakly so this listener never keeps the adapter reachable; once collected, reports are
     * still folded but no longer delivered.
     */
    private val exoAdapterWeakRef = WeakReference<ExoPlayerAdapter>(exoPlayerAdapter)

    private var combinedPlaybackStats: PlaybackStats = PlaybackStats.O

    private fun getRelevantStreamInformationAsString(playbackStats: PlaybackStats): String =
        StringBuilder().apply {
            appendLine("Total play time = ${playbackStats.c()}")
            appendLine("Total paused time = ${playbackStats.b()}")
            appendLine("Total wait time = ${playbackStats.f()}")
            appendLine("Total rebuffer time = ${playbackStats.d()}")
            appendLine("Total seek time = ${playbackStats.e()}")
        }.toString()

    override fun onPlaybackStatsReady(eventTime: AnalyticsListener.EventTime, playbackStats: PlaybackStats) {
        // Fold before delivering, so the adapter gets the updated combined value; the log shows
        // only this report.
        combinedPlaybackStats = PlaybackStats.g(playbackStats, combinedPlaybackStats)
        exoLogger.info { "Current playback stats: ${getRelevantStreamInformationAsString(playbackStats)}" }
        exoAdapterWeakRef.get()?.handlePlaybackStatsReady(combinedPlaybackStats)
    }

}
