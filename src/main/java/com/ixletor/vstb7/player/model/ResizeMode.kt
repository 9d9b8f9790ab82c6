package com.ixletor.vstb7.player.model

/**
 * Video output size configurations
 */
enum class ResizeMode {
    /** Output video in fill mode */
    FILL,
    /** Output video in fit mode */
    FIT,
    /** Output video in zoom mode */
    ZOOM
}
