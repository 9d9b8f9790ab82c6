/*
 * Maps the two consumption kinds to the JSON strings "live" and "vod".
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/**
 * Type of consumption
 */
enum class ConsumptionType {
    @Json(name = "live")
    LIVE,

    @Json(name = "vod")
    VOD
}
