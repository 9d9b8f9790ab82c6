/*
 * Immutable decoder record; only displayDimensions lacks a default value.
 */
package com.ixletor.vstb7.performance

data class DecoderInfo(
    val name: String = "",
    val count: Int = 0,
    val displayDimensions: DisplayPixelSize
)
