/*
 * Describes a bid request carrying app, device, video impression and regulation data, with a fresh
 * random UUID string as the default id and no custom extensions by default.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class APSBidRequest(
    val id: String? = UUID.randomUUID().toString(),
    @Json(name = "app") val application: APSApplication,
    val device: APSDeviceInfo,
    @Json(name = "imp") val videoImpressions: List<APSVideoImpression>,
    @Json(name = "regs") val regulation: APSRegulation,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
