/*
 * Moshi JSON body that names the device and, optionally, the content.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * contentId, catalogType and primaryContentId are written under the keys itemId, cty and prid.
 */
@JsonClass(generateAdapter = true)
data class StreamConcurrencyRequest(
    @Json(name = "deviceId") val deviceId: String,
    @Json(name = "itemId") val contentId: String? = null,
    @Json(name = "cty") val catalogType: String? = null,
    @Json(name = "prid") val primaryContentId: String? = null
)
