package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An object representing partner authorization data.
 *
 * @property [contentID] The ID of content.
 * @property [deeplinkURL] The deeplink URL.
 * @property [deeplinkToken] The deeplink token, if any.
 */
@JsonClass(generateAdapter = true)
@Keep
data class PartnerAuthorizationData(
        @Json(name = "contentId") val contentID: String,
        @Json(name = "deeplinkUrl") val deeplinkURL: String,
        @Json(name = "deeplinkToken") val deeplinkToken: String?
)
