/*
 * Application description with required identifiers, store URL, content and extension objects,
 * plus custom extensions that default to null; storeurl and ext are the JSON key names.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSApplication(
    val id: String,
    val name: String,
    val domain: String,
    val bundle: String,
    @Json(name = "storeurl") val storeURL: String,
    val content: APSContent,
    @Json(name = "ext") val appExtension: APSApplicationExtension,

    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
