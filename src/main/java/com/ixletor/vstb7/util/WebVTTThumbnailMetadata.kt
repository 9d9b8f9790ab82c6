package com.ixletor.vstb7.util

import uu.l_2

/**
 * Holds a thumbnail URL with its l_2 time range. Data class equality compares both fields.
 */
internal data class WebVTTThumbnailMetadata(
    val thumbnailTimeRange: l_2,
    val thumbnailURL: String
)
