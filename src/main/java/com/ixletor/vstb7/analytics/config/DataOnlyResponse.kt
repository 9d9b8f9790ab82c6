/*
 * Wraps the blacklist under the required JSON key data; a missing key makes parsing throw.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataOnlyResponse(
    @Json(name = "data") val data: CustomEventBlacklistFilter
)
