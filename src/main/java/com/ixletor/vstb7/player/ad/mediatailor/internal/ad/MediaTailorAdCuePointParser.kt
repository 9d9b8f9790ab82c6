/*
 * Turns a MediaTailor tracking response into cue points, one per ad with nonzero duration, in
 * response order. Each avail gets an offset: its program date time, or else its start time plus
 * the DASH availability start, minus its start time. Every ad's start is its own start time plus
 * that offset, times 1000.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad

import com.ixletor.vstb7.player.ad.mediatailor.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePointBuilder
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.TrackingResponse
import com.ixletor.vstb7.util.parseTimeStringFormatToMillisecondsInDouble
import com.ixletor.vstb7.util.parseTimeStringToMillisecondsInDouble

internal object MediaTailorAdCuePointParser {

    /**
    * Translates the tracking data API response into a list of [MediaTailorAdCuePoint] as part of ad processing and submission to interstitial player.
    */
    fun parseTrackingDataResponse(response: TrackingResponse): List<MediaTailorAdCuePoint> {
        val mediaTailorAdCuePoints = mutableListOf<MediaTailorAdCuePoint>()
        // 0 when the response has no DASH availability start time.
        val periodStart = response.dashAvailabilityStartTime?.let { parseTimeStringToMillisecondsInDouble(it) } ?: 0.0
        response.avails?.forEach { avail ->
            val startTime = avail.startTimeInSeconds
            val availStart = avail.availProgramDateTime?.takeIf {
                it.isNotBlank()
            }?.let { parseTimeStringToMillisecondsInDouble(it) } ?: avail.startTimeInSeconds?.plus(periodStart) ?: 0.0
            // Stays 0 when the avail has no start time or the computed start is not positive.
            // Example: an HLS avail at 120 s with no program date time and no DASH start gets an
            // availStart of 120, so the offset is 0 and an ad at 95.5 s starts at 95500 ms.
            var offset = 0.0

            if (startTime != null && availStart > 0) {
                offset = availStart - startTime
            }

            defaultPlayerLogger.debug {
                "Avail ${avail.ads?.size} $periodStart $startTime $availStart $offset $avail"
            }
            avail.ads?.forEachIndexed { index, ad ->
                defaultPlayerLogger.debug {
                    "Ad $index ${ad.startTimeInSeconds + offset} $ad"
                }
                // An absent skip offset becomes -1, which also marks the ad as not skippable.
                val adSkipOffset = ad.skipOffset?.let { parseTimeStringFormatToMillisecondsInDouble(it) } ?: -1.0
                // Ads with zero duration get no cue point.
                if(ad.durationInSeconds!=0.0) {
                    mediaTailorAdCuePoints.add(
                        MediaTailorAdCuePointBuilder()
                            .id(ad.adId)
                            .duration(ad.durationInSeconds * 1_000)
                            .startTimeOffset((ad.startTimeInSeconds + offset) * 1_000)
                            .skipOffset(adSkipOffset)
                            .isSkippable(adSkipOffset != -1.0)
                            .build()
                    )
                }
            }
        }
        return mediaTailorAdCuePoints
    }
}
