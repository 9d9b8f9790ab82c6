package com.ixletor.vstb7.player.internal

/**
 * Specifies the state when player is in BUFFERING, PLAYBACK, SEEKING state
 */
internal enum class PlayerState {
    /**
     * These are the only states: playing, buffering or seeking.
     */
    PLAYBACK,
    BUFFERING,
    SEEKING
}
