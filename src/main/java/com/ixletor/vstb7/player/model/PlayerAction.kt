package com.ixletor.vstb7.player.model

/**
 * List of action currently invoked
 */
enum class PlayerAction {

    /** When the asset load is requested */
    LOAD,

    /** When the player play is triggered */
    PLAY,

    /** When the player pause is triggered */
    PAUSE,

    /** When the player stop is triggered */
    STOP
}
