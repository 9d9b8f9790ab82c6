/*
 * Describes one series: id, title, episode count and image data are required, while the
 * description and localized text maps may be null.
 */
package com.ixletor.model

data class MicrodramaMetadataPayload(
    val id: String,
    val title: String,
    val localizedTitles: Map<String, String>?,
    val description: String?,
    val localizedDescriptions: Map<String, String>?,
    val totalEpisodes: Int,
    val imageMetadata: ImageMetadata
)
