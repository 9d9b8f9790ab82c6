package com.ixletor.vstb7.shorts.model

/**
 * End behavior options for video playback.
 */
enum class EndBehavior {
    /** Automatically swipe to next video */
    SWIPE,
    /** Pause at the end of video */
    PAUSE,
    /** Replay the same video */
    REPEAT
}
