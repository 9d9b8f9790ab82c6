/*
 * Models one bookmark for Moshi, mapping each property to a shorter or different JSON key; only
 * contentId is required, offset and timestamp fall back to -1 sentinels, and the rest default to
 * null.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

internal const val OFFSET_UNSET: Long = -1L

internal const val TIMESTAMP_UNSET: Long = -1L

@JsonClass(generateAdapter = true)
data class BookmarksRecord(
    @Json(name = "itemId")
    val contentId: String,
    @Json(name = "offset")
    val offset: Long = OFFSET_UNSET,
    @Json(name = "ut")
    val timestamp: Long = TIMESTAMP_UNSET,
    @Json(name = "seasonId")
    val seasonId: String? = null,
    @Json(name = "episodeId")
    val episodeId: String? = null,
    @Json(name = "musicId")
    val musicId: String? = null,
    @Json(name = "snum")
    val seasonNumber: Int? = null,
    @Json(name = "epnum")
    val episodeNumber: Int? = null,
    @Json(name = "cty")
    val contentType: String? = null
)
