package com.ixletor.vstb7.shorts.model

/**
 * Font style configuration.
 *
 * @property fontSize Font size.
 * @property name Font name.
 */
data class FontStyle(
    val fontSize: Float,
    val name: String
)
