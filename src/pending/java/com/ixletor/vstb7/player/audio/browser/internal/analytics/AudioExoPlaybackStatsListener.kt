package com.ixletor.vstb7.player.audio.browser.internal.analytics

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.service.AudioBrowserService
import ie.AnalyticsListener
import ie.PlaybackStats
import ie.PlaybackStatsListener
import java.lang.ref.WeakReference

/**
 * Merges the playback stats reported by the player and forwards the combined stats to the audio browser service.
 */
internal class AudioExoPlaybackStatsListener(
        service: AudioBrowserService,
        private val logger: Logger
) : PlaybackStatsListener.Callback {

    /**
     * Held weakly so this listener does not keep the service alive; once it is collected, stats
     * are still merged but no longer forwarded.
     */
    private val audioExoAdapterWeakRef: WeakReference<AudioBrowserService> = WeakReference(service)

    private var combinedPlaybackStats: PlaybackStats = PlaybackStats.EMPTY

    // Total play, paused, wait, rebuffer and seek times, one per line
    private fun PlaybackStats.getRelevantStreamInformationAsString(): String = "Total play time = ${c()}" +
            "\nTotal paused time = ${b()}" +
            "\nTotal wait time = ${f()}" +
            "\nTotal rebuffer time = ${d()}" +
            "\nTotal seek time = ${e()}" +
            "\n"

    override fun onPlaybackStatsReady(
            eventTime: AnalyticsListener.EventTime,
            playbackStats: PlaybackStats) {
        val statsForPeriod = playbackStats
        // Keeps a running total over every reported period, so the service receives the combined
        // stats, not only this period's.
        combinedPlaybackStats = PlaybackStats.merge(statsForPeriod, combinedPlaybackStats)

        logger.info { "Current playback stats: ${statsForPeriod.getRelevantStreamInformationAsString()}" }
        audioExoAdapterWeakRef.get()?.handlePlaybackStatsReady(combinedPlaybackStats)
    }
}
