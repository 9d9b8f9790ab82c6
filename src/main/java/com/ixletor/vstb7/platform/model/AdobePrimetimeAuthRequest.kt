/*
 * Request body with a required deviceId and deviceInfo; userId and profileId are optional and
 * default to null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdobePrimetimeAuthRequest(
  @Json(name = "deviceId") val deviceId: String,
  @Json(name = "deviceInfo") val deviceInfo: String,
  @Json(name = "userId") val userId: String? = null,
  @Json(name = "profileId") val profileId: String? = null,
) {
}
