/*
 * Lists five playback states, from playing and paused to buffering and error.
 */
package com.ixletor.vstb7.shorts.model

enum class PlaybackState {
    PLAYING,
    PAUSED,
    ENDED,
    BUFFERING,
    ERROR
}
