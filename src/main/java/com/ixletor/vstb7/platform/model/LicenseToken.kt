package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An object representing a license token.
 *
 * @property [type] The type of token received.
 * @property [name] The name of the token.
 * @property [value] The value of the token.
 */
@JsonClass(generateAdapter = true)
@Keep
data class LicenseToken(
        @Json(name = "type") val type: String,
        @Json(name = "name") val name: String,
        @Json(name = "value") val value: String
)
