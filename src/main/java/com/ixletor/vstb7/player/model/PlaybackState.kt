package com.ixletor.vstb7.player.model

/**
 * List of states reported for the player
 */
enum class PlaybackState {

    /** Player is idle, ie., no playback asset is selected, no action on video/audio on the player */
    IDLE,

    /** When the asset load is requested */
    LOADING,

    /** When the asset is loaded succesfully but not ready yet */
    LOADED,

    /** When the asset is playing */
    STARTED,

    /** When the player is paused */
    PAUSED,

    /** When the asset playback is marked as stop */
    STOPPING
}
