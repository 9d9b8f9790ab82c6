/*
 * Two delivery modes, read and written as "streaming" and "download".
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class Delivery {
    @Json(name = "streaming") STREAMING,
    @Json(name = "download") DOWNLOAD
}
