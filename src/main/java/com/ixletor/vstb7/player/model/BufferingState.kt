package com.ixletor.vstb7.player.model

/**
 * States sent to the player state listeners to indicate the current player buffering status.
 * Player will be in one of the state
 */
enum class BufferingState {
    /** When the player is in buffering state */
    ACTIVE,

    /** When the player is not buffering. */
    INACTIVE
}
