package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass

/**
 * Represents a request payload for refreshing a license.
 *
 * It includes device information and details about the content and its DRM.
 */
@JsonClass(generateAdapter = true)
@Keep
data class LicenseRefreshRequest(
    val deviceName: String = PlatformClient.Default.type,
    val deviceId: String = PlatformClient.Default.id,
    val contentId: String,
    val drm: DrmType? = DrmType.WIDEVINE,
    val delivery: Delivery? = Delivery.STREAMING,
    val licenseUrl: String,
    val licenseRefreshToken: String
)
