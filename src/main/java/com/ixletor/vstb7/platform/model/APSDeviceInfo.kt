/*
 * Device description serialized with short JSON keys. The model defaults to the Android
 * Build.MODEL value at the time an instance is created, and make defaults to a fixed manufacturer
 * name.
 */
package com.ixletor.vstb7.platform.model

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSDeviceInfo(
    @Json(name = "ua") val userAgent: String, // User agent string
    @Json(name = "dnt") val privacyRule: Int,
    @Json(name = "ifa") val advertisingID: String,
    @Json(name = "w") val width: Int,
    @Json(name = "h") val height: Int,
    val model: String = Build.MODEL,
    val language: String,
    val make: String = "Amazon",
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
