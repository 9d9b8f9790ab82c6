/*
 * Holds optional thresholds in seconds for each playback type, read from the "vod" and "live" JSON
 * keys.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
public data class PlaybackSessionMonitoringThreshold(
	@Json(name = "vod")
	val vodThresholdSec: Long?,

	@Json(name = "live")
	val liveThresholdSec: Long?
)
