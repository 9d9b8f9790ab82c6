/*
 * Implements AdCuePoint as an immutable record built from JSON, where the keys duration and start
 * fill durationMs and startTimeOffsetMs, the only properties without defaults; skipOffsetMs
 * defaults to -1.0.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import androidx.annotation.Keep

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
internal data class MediaTailorAdCuePoint constructor(
    override val id: String? = null,
    @Json(name = "duration")
    override val durationMs: Double,
    @Json(name = "start")
    override val startTimeOffsetMs: Double,
    override val isSkippable: Boolean? = null,
    override val skipOffsetMs: Double? = -1.0,
    val companionAd: WebCompanionAd? = null,
) : AdCuePoint {
}
