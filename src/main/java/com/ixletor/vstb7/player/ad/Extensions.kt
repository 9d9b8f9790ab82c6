package com.ixletor.vstb7.player.ad

/**
 * The extensions list object for an ad.
 */
data class Extensions(
    val clickFallbackImages: List<IconClickFallbackImage> = emptyList()
)
