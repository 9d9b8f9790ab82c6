/*
 * Holds two string lists mapped from the amznregion and amznbrmId JSON keys.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSResponseExtension(
    @Json(name = "amznregion") val regions: List<String>,
    @Json(name = "amznbrmId") val brmIDs: List<String>
)
