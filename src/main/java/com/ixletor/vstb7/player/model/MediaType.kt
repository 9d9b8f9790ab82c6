package com.ixletor.vstb7.player.model

/**
 * Type of media source. MediaType represents the packaging format for a given asset.
 */
enum class MediaType {
    /** Dash packaged content */
    DASH,
    /** Smooth streaming packaged content */
    SMOOTH_STREAMING,
    /** HLS or HTTP Live streaming packaged content */
    HLS,
    /** Other packaged content */
    OTHER
}
