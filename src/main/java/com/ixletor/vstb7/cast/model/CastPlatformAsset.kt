/*
 * Holds one media asset description as a Moshi-serialized data class with five required properties
 * and six optional ones. The generated adapter fills in an optional property's default when its
 * key is missing.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.squareup.moshi.JsonClass

/**
 * initialPlaybackPositionMs is the only optional property with a non-null default, -1. drmScheme
 * and the playback-related properties stay mutable after parsing.
 */
@JsonClass(generateAdapter = true)
data class CastPlatformAsset(
        val mediaID: String,
        val consumptionType: ConsumptionType,
        val catalogType: String,
        val mediaType: MediaType,
        var drmScheme: DrmType,
        var playbackMode: PlaybackMode? = null,
        var eventId: String? = null,
        var startTime: String? = null,
        var endTime: String? = null,
        var initialPlaybackPositionMs: Long = -1,
        val urlParameters: Map<String, String>? = null
)
