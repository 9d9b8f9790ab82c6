package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The data structure that represents content details.
 */
@JsonClass(generateAdapter = true)
data class APSContent(
    val id: String,
    @Json(name = "contentrating") val rating: String,
    val genre: String,
    val channel: String,
    @Json(name = "len") val length: String = "",
    val language: String,
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
