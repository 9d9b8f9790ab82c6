/*
 * Holds the slot ID from the slotId key plus optional custom extensions that default to null, as
 * APSExtensible requires.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSVideoExtension(
    @Json(name = "slotId") val slotID: String,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
