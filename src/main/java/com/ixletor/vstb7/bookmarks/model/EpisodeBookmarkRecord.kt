/*
 * Models an episode bookmark for Moshi with every field optional and defaulting to null, so any
 * subset of keys deserializes; unlike BookmarksRecord, season and episode numbers use full key
 * names.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpisodeBookmarkRecord(
    @Json(name = "itemId")
    val contentId: String? = null,

    @Json(name = "seasonId")
    val seasonId: String? = null,

    @Json(name = "episodeId")
    val episodeId: String? = null,

    @Json(name = "seasonNumber")
    val seasonNumber: Int? = null,

    @Json(name = "episodeNumber")
    val episodeNumber: Int? = null,

    @Json(name = "mode")
    val mode: Mode? = null,

    @Json(name = "nextEpisodeDetails")
    val nextEpisodeDetails: BookmarksPutRecord? = null,

    @Json(name = "cty")
    val contentType: String? = null
)
