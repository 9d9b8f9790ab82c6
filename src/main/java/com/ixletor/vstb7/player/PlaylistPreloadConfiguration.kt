/*
 * Holds a preload duration in milliseconds and a current playlist index, both with defaults.
 */
package com.ixletor.vstb7.player

data class PlaylistPreloadConfiguration(
    val preloadingDurationMs: Long = 5000L,
    val currentPlayingIndex: Int = 0
)
