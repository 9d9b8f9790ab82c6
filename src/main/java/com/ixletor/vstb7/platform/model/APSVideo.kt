/*
 * Holds a video's width and height from keys w and h, its ext object, and custom extensions that
 * default to null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSVideo(
    @Json(name = "w") val width: Int,
    @Json(name = "h") val height: Int,
    @Json(name = "ext") val videoExtension: APSVideoExtension,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
