/*
 * Holds a manifest URL and a tracking URL, both required non-null strings.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionResponse(
    val manifestUrl: String,
    val trackingUrl: String
)
