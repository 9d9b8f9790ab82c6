/*
 * Playback modes that Moshi reads and writes under their lowercase JSON names.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class PlaybackMode {
    @Json(name = "live")
    LIVE,
    @Json(name = "restart")
    RESTART,
    @Json(name = "catchup")
    CATCHUP,
    @Json(name = "live360")
    LIVE360;
}
