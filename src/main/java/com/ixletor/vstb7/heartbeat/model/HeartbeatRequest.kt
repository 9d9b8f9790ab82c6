/*
 * Heartbeat request data with a generated Moshi adapter; the Json names map offsetMs, catalogType
 * and primaryContentId to offset, cty and prid.
 */
package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    @Json(name = "deviceId")
    val deviceId: String,

    @Json(name = "itemId")
    val itemId: String,

    @Json(name = "offset")
    val offsetMs: Long? = null,

    @Json(name = "cty")
    val catalogType: String? = null,

    @Json(name = "prid")
    val primaryContentId: String? = null,
)
