package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response of the analytics throttler service.
 *
 * Sample payload:
 * ```
 *  {
 *    "qoe": {
 *      "enable": true,
 *      "threshold": {
 *        "live": 5,    // In seconds. Optional.
 *        "vod": 3      // In seconds. Optional.
 *      }
 *    }
 *  }
 * ```
 */
@JsonClass(generateAdapter = true)
@Keep
public data class AnalyticsThrottlerServiceResponse(
	@Json(name = "qoe") val qualityOfExperienceTrackingData: QualityOfExperienceTrackingData
)
