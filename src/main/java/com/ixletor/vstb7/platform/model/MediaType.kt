package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/**
 * An enumeration of media types used to play content.
 */
enum class MediaType
{
    /**
     * DASH (Dynamic Adaptive Streaming over HTTP).
     */
    @Json(name = "dash")
    DASH,

    /**
     * HTTP Live Streaming.
     */
    @Json(name = "hls")
    HLS,

    /**
     * Microsoft Smooth Streaming.
     */
    @Json(name = "ss")
    SMOOTH_STREAMING,

    /**
     * MP4.
     */
    @Json(name = "mp4")
    MP4
}
