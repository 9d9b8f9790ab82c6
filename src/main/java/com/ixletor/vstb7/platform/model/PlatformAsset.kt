package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

/**
 * The `PlatformAsset` class represents the platform AssetProperties object
 */
@Keep
@JsonClass(generateAdapter = true)
data class PlatformAsset(
    // content ID of the asset
    val mediaID: String,

    // the type of media asset being played
    val mediaType: MediaType,

    // the type of media asset being played
    val consumptionType: ConsumptionType,

    // catalog of the asset
    val catalogType: String,

    // DRM to use for the asset
    val drmType: DrmType = DrmType.WIDEVINE,

    // Delivery to use for the asset
    val delivery: Delivery = Delivery.STREAMING,

    // Video Quality to use for the asset
    val quality: Quality? = Quality.MEDIUM,

    // Playback Mode to use for the asset
    val playbackMode: PlaybackMode? = null,

    // Primary content ID for the asset
    val primaryContentId: String? = null,

    // The event ID for the asset
    val eventId: String? = null,

    // start time to play media from
    val startTime: String? = null,

    // end time to stop media at
    val endTime: String? = null,

    // disable server side ad insertion
    val disableSsai: Boolean = false,

    // URL parameters for the stream
    val urlParameters: Map<String, String>? = null,

    // Optional custom data
    val custom: Map<String, Any>? = null
)
