/*
 * Two ad insertion kinds, serialized by Moshi as csai or ssai.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class AdInsertionType {
    @Json(name = "csai")
    CSAI,
    @Json(name = "ssai")
    SSAI
}
