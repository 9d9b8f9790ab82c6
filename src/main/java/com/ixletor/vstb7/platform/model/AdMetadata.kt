package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Describes one ad content position.
 *
 * @property start Start of the ad content.
 * @property end End of the ad content.
 * @property type Enum can take one of three forms: preroll, midroll, postroll
 * @property provider The provider of the ad content.
 * @property url The location of the ad content represented as a string.
 */
@Keep
@JsonClass(generateAdapter = true)
data class AdMetadata(
    @Json(name = "start")
    val start: Int,
    @Json(name = "end")
    val end: Int,
    @Json(name = "type")
    val type: AdContentPosition,
    @Json(name = "provider")
    val provider: String,
    @Json(name = "url")
    val url: String
)
