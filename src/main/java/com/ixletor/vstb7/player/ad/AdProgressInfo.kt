package com.ixletor.vstb7.player.ad

/**
 * Provides additional Ad playback progress information.
 */
data class AdProgressInfo (
        /** Total Ad break duration in milliseconds*/
        val adBreakDurationMs: Long,
        /** Number of Ads in the Ad break */
        val numberOfAds: Int,
        /** Position of the current Ad in the Ad break */
        val currentAdPosition: Int,
        /** Duration of the current Ad in milliseconds. */
        val currentAdDurationMs: Long,
        /** Current progress of the Ad in milliseconds. */
        val currentAdProgressMs: Long
)
