package com.ixletor.vstb7.platform

/**
 * Same shape as com.ixletor.vstb7.performance.DisplayPixelSize, but a distinct type, so the two
 * are not interchangeable.
 */
data class DisplayPixelSize(
    val width: Int = -1,
    val height: Int = -1
)
