/*
 * Regulation wrapper whose only required content is the extension object, serialized under the
 * JSON key ext.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSRegulation(
    @Json(name = "ext") val extension: APSRegulationExtension,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
