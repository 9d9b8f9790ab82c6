/*
 * Ad placement positions, read and written by Moshi as lowercase names.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class AdContentPosition {
    @Json(name = "preroll")
    PREROLL,
    @Json(name = "midroll")
    MIDROLL,
    @Json(name = "postroll")
    POSTROLL
}
