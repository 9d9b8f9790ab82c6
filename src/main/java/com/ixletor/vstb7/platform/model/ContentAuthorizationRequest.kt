package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.ixletor.vstb7.platform.DisplayResolution
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The body posted to the content authorization service: the device, the asset and the device's
 * playback capabilities. The parameter order, types and defaults must match
 * ContentAuthorizationRequestJsonAdapter (its options list and its defaults constructor lookup).
 */
@JsonClass(generateAdapter = true)
@Keep
data class ContentAuthorizationRequest(
    @Json(name = "deviceName") val deviceType: String,
    @Json(name = "deviceId") val deviceID: String,
    val deviceManufacturer: String? = null,
    val deviceModelName: String? = null,
    val deviceModelNumber: String? = null,
    val deviceYear: String? = null,
    val deviceOs: String? = null,
    val deviceOsVersion: String? = null,
    @Json(name = "proxyDeviceId") val proxyDeviceID: String? = null,
    @Json(name = "contentId") val contentID: String,
    @Json(name = "mediaFormat") val mediaType: MediaType,
    @Json(name = "contentTypeId") val consumptionType: ConsumptionType,
    val catalogType: String,
    @Json(name = "drm") val drmType: DrmType,
    val delivery: Delivery = Delivery.STREAMING,
    val quality: Quality?,
    val playbackMode: PlaybackMode? = null,
    @Json(name = "prid") val primaryContentId: String? = null,
    val eventId: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    @Json(name = "disableSsai") val disableSSAI: String? = null,
    val supportedResolution: DisplayResolution,
    val supportedAudio: String,
    val supportedAudioCodecs: String? = null,
    val supportedVideoCodecs: String? = null,
    val urlParameters: Map<String, String>? = null,
    val supportedMaxWVSecurityLevel: String? = null,
    val custom: Map<String, Any>? = null
)
