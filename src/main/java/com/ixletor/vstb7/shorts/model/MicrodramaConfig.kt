package com.ixletor.vstb7.shorts.model

/**
 * Configuration for microdrama playback behavior.
 *
 * @property theme Custom theme configuration.
 * @property endBehavior Behavior after video ends.
 * @property autoHideDelayMs Auto-hide delay in milliseconds.
 * @property initialEpisodeIndex Initial episode index to play.
 * @property uiFlags UI flags.
 */
data class MicrodramaConfig(
    val theme: Theme? = null,
    val endBehavior: EndBehavior = EndBehavior.SWIPE,
    val autoHideDelayMs: Int = 5000,
    val initialEpisodeIndex: Int = 0,
    val uiFlags: UiFlags = UiFlags()
)
