/*
 * Carries a user auth token and two platform clients as one Moshi-serialized JSON object, with all
 * three required.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationMessage (
    val userAuthToken: String,
    val platformClient: PlatformClient,
    val proxyPlatformClient: PlatformClient
)
