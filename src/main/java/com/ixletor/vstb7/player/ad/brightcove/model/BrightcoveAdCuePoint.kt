/*
 * Immutable ad cue point implementing AdCuePoint, with a JSON adapter generated by Moshi. The JSON
 * keys "duration" and "start" map to durationMs and startTimeOffsetMs, which are the only two
 * fields without defaults. When omitted, skipOffsetMs defaults to -1.0 rather than null.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

import androidx.annotation.Keep

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
internal data class BrightcoveAdCuePoint(override val id: String? = null,
                                         @Json(name = "duration")
                                         override val durationMs: Double,
                                         @Json(name = "start")
                                         override val startTimeOffsetMs: Double,
                                         override val isSkippable: Boolean? = null,
                                         override val skipOffsetMs: Double? = -1.0,
                                         val companionAd: WebCompanionAd? = null
): AdCuePoint {
}
