package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents the response from a license refresh request.
 * It contains the license URL.
 */
@JsonClass(generateAdapter = true)
data class LicenseRefreshResponse(
    /**
     * The URL for the license server. (Wire: licenseUrl)
     */
    @Json(name = "licenseUrl")
    val licenseUrl: String
)
