package com.ixletor.vstb7.player.model

/**
 * State to indicate whether the player currently is in seeking.
 */
enum class SeekingState {
    /** When player is seeking to new position */
    ACTIVE,

    /** When player is not seeking to new position */
    INACTIVE
}
