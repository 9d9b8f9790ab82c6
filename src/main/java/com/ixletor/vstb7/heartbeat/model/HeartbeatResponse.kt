/*
 * Holds the heartbeat response, which a Moshi adapter generated from the JsonClass annotation
 * reads and writes. Each property is nullable with a null default, so any key missing from the
 * JSON leaves its property null. Json names map keys such as pgmId to programId.
 */
package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Times are kept as raw strings, and custom holds whatever map the JSON carries under that key,
 * with no parsing into other types.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    @Json(name = "heartbeatToken")
    val heartbeatToken: String? = null,

    @Json(name = "blackoutUrl")
    val blackoutUrl: String? = null,

    @Json(name = "blackoutAction")
    val blackoutAction: BlackoutAction? = null,

    @Json(name = "liveStartTime")
    val liveStartTime: String? = null,

    @Json(name = "liveEndTime")
    val liveEndTime: String? = null,

    @Json(name = "pgmId")
    val programId: String? = null,

    @Json(name = "pgmStartTime")
    val programStartTime: String? = null,

    @Json(name = "pgmEndTime")
    val programEndTime: String? = null,

    @Json(name = "pgmBlackout")
    val programBlackout: Boolean? = null,

    @Json(name = "livePlaybackMode")
    val livePlaybackMode: PlaybackMode? = null,

    @Json(name = "heartbeatAction")
    val heartbeatAction: HeartbeatAction? = null,

    @Json(name = "live360Enabled")
    val live360Enabled: Boolean? = null,

    @Json(name = "live360StartTime")
    val live360StartTime: String? = null,

    @Json(name = "live360EndTime")
    val live360EndTime: String? = null,

    @Json(name = "live360ContentId")
    val live360ContentId: String? = null,

    @Json(name = "custom")
    val custom: Map<String, Any>? = null,
)
