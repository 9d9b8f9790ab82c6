/*
 * Snapshot of player state; by default it is not loaded, at position zero, with no error.
 */
package com.ixletor.vstb7.shorts.internal.model

import com.ixletor.vstb7.error.Error

data class PlaybackInfo(
    val isLoaded: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPosition: Long = 0L,
    val contentDuration: Long = 0L,
    val streamEnded: Boolean = false,
    val error: Error? = null
)
