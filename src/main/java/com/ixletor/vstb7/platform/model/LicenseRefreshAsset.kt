/*
 * Holds a license refresh request whose JSON keys are the property names themselves; drm, delivery
 * and drmLicenseRetryCount fall back to their defaults when absent.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class LicenseRefreshAsset(
    val contentId: String,
    val drm: DrmType? = DrmType.WIDEVINE,
    val delivery: Delivery? = Delivery.STREAMING,
    val licenseUrl: String,
    val licenseRefreshToken: String,
    var drmLicenseRetryCount: Int? = 1
)
