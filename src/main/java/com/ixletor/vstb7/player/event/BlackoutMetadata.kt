package com.ixletor.vstb7.player.event

/**
 * Data class representing blackout metadata.
 *
 * @property blackoutAction The action to be taken based on blackout regulations.
 * @property blackoutUrl An optional URL associated with blackout information.
 */
data class BlackoutMetadata(
    val blackoutAction: BlackoutAction,
    val blackoutUrl: String? = null
) : StreamTimelineMetadata
