package com.ixletor.vstb7.player.model

/** Represents the player context identifier */
enum class PlayerContext {

    /** The player context reserved for regular playback use cases */
    MAIN,

    /** The player context reserved for advertisement playback */
    AD,

    /** The player context reserved for previewing the videos to the end user */
    PROMO,
}
