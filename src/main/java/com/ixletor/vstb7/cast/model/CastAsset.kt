/*
 * Models one cast asset: a required auth token and platform asset, plus six optional fields that
 * default to null.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.bookmarks.model.EpisodeBookmarkRecord
import com.squareup.moshi.JsonClass

const val INITIAL_PLAYER_POSITION_UNSET: Long = -1L

/**
 * Moshi code generation backs this with CastAssetJsonAdapter, which keeps these defaults when
 * fields are absent.
 */
@JsonClass(generateAdapter = true)
data class CastAsset(
    val userAuthToken: String,
    val platformAsset: CastPlatformAsset,
    val headers: Map<String, String>? = null,
    val flAnalyticsData: Map<String, Any>? = null,
    val videoAnalyticsData: Map<String, Any>? = null,
    val customAdMetadata: Map<String, Any>? = null,
    val metadata: Map<String, Any>? = null,
    val bookmarkData: EpisodeBookmarkRecord? = null
)
