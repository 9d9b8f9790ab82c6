package com.ixletor.vstb7.util

/**
 * Holds a thumbnail URL with its LongRange time range. Data class equality compares both fields.
 */
data class WebVTTThumbnailMetadata(
    val thumbnailTimeRange: LongRange,
    val thumbnailURL: String
)
