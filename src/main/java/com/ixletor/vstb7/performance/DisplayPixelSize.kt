package com.ixletor.vstb7.performance

/**
 * A data class that represents the resolution for a display.
 *
 * @property width - the width in pixels, the default is -1.
 * @property height - the height in pixels, the default is -1.
 */
data class DisplayPixelSize(
    val width: Int = -1,
    val height: Int = -1
)
