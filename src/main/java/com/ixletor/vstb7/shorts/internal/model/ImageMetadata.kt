/*
 * Pairs cover and background image strings with the provider that serves them.
 */
package com.ixletor.vstb7.shorts.internal.model

data class ImageMetadata(
    val cover: String,
    val background: String,
    val imageProvider: ImageProvider
)
