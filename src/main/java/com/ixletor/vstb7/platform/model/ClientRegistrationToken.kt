/*
 * Registration credentials read from the JSON keys secret, expiry and deviceId; @Keep stops
 * shrinking from removing or renaming the class.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class ClientRegistrationToken(
  @Json(name = "secret") val jwaSecret: String,
  @Json(name = "expiry") val expireInSeconds: Long,
  @Json(name = "deviceId") val deviceID: String)
{
    /**
     * Replaces the data class default format with a bracketed layout that uses the JSON key names.
     */
    override fun toString(): String {
        return "[ secret: $jwaSecret, expiry: $expireInSeconds, deviceId: $deviceID ]"
    }
}
