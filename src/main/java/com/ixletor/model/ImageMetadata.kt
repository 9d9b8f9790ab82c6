/*
 * Groups the cover and background strings with a provider, and all three are required.
 */
package com.ixletor.model

data class ImageMetadata(
    val cover: String,
    val background: String,
    val provider: String
)
