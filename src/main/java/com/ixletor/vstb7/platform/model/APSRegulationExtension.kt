/*
 * Holds a privacy token stored under the JSON key us_privacy, plus optional extra data.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSRegulationExtension(
    @Json(name = "us_privacy") val privacyToken: String,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
