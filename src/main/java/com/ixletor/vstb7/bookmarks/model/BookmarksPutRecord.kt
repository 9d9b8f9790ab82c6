/*
 * Describes a bookmark to store. contentId is required and serialized as itemId, and offset
 * defaults to -1. Every other field is nullable and defaults to null, and the @Json names give the
 * keys on the wire.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookmarksPutRecord(
    @Json(name = "itemId")
    val contentId: String,
    @Json(name = "offset")
    val offset: Long = -1L,
    @Json(name = "seasonId")
    val seasonId: String? = null,
    @Json(name = "episodeId")
    val episodeId: String? = null,
    @Json(name = "musicId")
    val musicId: String? = null,
    @Json(name = "mode")
    val mode: String? = null,
    @Json(name = "snum")
    val seasonNumber: Int? = null,
    @Json(name = "epnum")
    val episodeNumber: Int? = null,
    @Json(name = "cty")
    val contentType: String? = null
)
