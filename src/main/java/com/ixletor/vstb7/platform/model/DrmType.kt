package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/**
 * DRM type enum for DRM configuration
 */
enum class DrmType {
    /**
     * Moshi reads and writes these lowercase names, not the constant names.
     */
    @Json(name = "widevine")
    WIDEVINE,

    @Json(name = "playready")
    PLAYREADY,

    @Json(name = "none")
    NONE
}
