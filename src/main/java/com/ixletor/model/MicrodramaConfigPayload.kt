/*
 * Holds optional playback and display settings, and every field here may be null.
 */
package com.ixletor.model

data class MicrodramaConfigPayload(
    val theme: Theme?,
    val endBehaviour: String?,
    val autoHideDelayMs: Int?,
    val initialEpisodeIndex: Int?,
    val uiFlags: UIFlags?
)
