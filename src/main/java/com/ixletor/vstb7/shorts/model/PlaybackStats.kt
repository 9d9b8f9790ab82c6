/*
 * Groups four Long playback timings: content length, watched time, start and position.
 */
package com.ixletor.vstb7.shorts.model

data class PlaybackStats(
    val contentDurationSec: Long,
    val watchedDurationSec: Long,
    val playbackStartedTimeSec: Long,
    val currentPositionSec: Long,
)
