package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.Json

/**
 * A list of possible playback modes.
 */
public enum class PlaybackMode {
    /**
     * Wire values are lowercase, so renaming a constant does not change the JSON.
     */
    @Json(name = "live")
    LIVE,

    @Json(name = "restart")
    RESTART,

    @Json(name = "catchup")
    CATCHUP,

    @Json(name = "live360")
    LIVE360
}
