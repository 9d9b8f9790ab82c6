/*
 * Holds one microdrama's descriptive data; the localized maps and description are optional and
 * default to null when absent.
 */
package com.ixletor.vstb7.shorts.model

import com.ixletor.vstb7.shorts.internal.model.ImageMetadata

data class MicrodramaMetadata(
    val id: String,
    val title: String,
    val localizedTitles: Map<String, String>? = null,
    val description: String? = null,
    val localizedDescriptions: Map<String, String>? = null,
    val totalEpisodes: Int,
    val imageMetadata: ImageMetadata,
)
