/*
 * Carries the QoE on/off flag from JSON "enable" and optional playback thresholds from
 * "threshold"; only the flag is required.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
public data class QualityOfExperienceTrackingData(
	@Json(name = "enable")
	val enableQualityOfExperienceTracking: Boolean,

	@Json(name = "threshold")
	val playbackSessionMonitoringThresholds: PlaybackSessionMonitoringThreshold?
)
