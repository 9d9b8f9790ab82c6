/*
 * Lists event names to suppress; the generated Moshi adapter leaves the list empty when the key is
 * absent.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CustomEventBlacklistFilter(
    @Json(name = "black_listed_custom_events")
    val blackListedCustomEvents: List<String> = emptyList()
)
