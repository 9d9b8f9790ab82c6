/*
 * Holds a video's width, height and pixel width-to-height ratio together.
 */
package com.ixletor.vstb7.player.model

/**
 * Each field defaults to -1 when the caller omits it.
 */
data class VideoSize(
    val width: Int = -1,
    val height: Int = -1,
    val pixelWidthHeightRatio: Float = -1f
)
