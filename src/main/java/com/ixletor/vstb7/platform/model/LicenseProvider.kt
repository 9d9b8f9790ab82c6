/*
 * Pairs a license provider string with its version; both are required JSON keys, and @Keep retains
 * the class under code shrinking.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class LicenseProvider(
    @Json(name = "provider") val provider: String,
    @Json(name = "version") val version: String
)
