/*
 * Converts IMA SDK objects and codes into the player's ad model: ads become AdInfo, AdBreakInfo
 * and VAST properties, and SDK events become AdTrackingEvent values. It also converts overlay
 * scopes to Media3 overlay infos, Media3 purposes to IMA friendly obstruction purposes, and media
 * types to stream formats. AdsLoaderManager calls these while handling SDK events, building the
 * display container and building the stream request. Each function returns a new mapping, except
 * the LOG case of toAdTrackingEvent, which writes into a shared event object.
 */
package com.ixletor.vstb7.player.ima.internal.util

import androidx.media3.common.AdOverlayInfo
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import com.ixletor.vstb7.player.model.MediaType
import java.util.concurrent.TimeUnit

/**
 * Converts seconds to milliseconds keeping the fraction, e.g. 1.5 becomes 1500.0.
 */
internal fun Double.secondsToMilliseconds() = TimeUnit.SECONDS.toMillis(1) * this

/**
 * The ad's own start offset and remaining time are fixed at -1.0 and it is never a filler. The
 * sequence is the ad's position within its pod, and the break comes from toAdBreakInfo.
 */
fun Ad.toAdInfo() = AdInfo(
    adID = this.adId,
    sequence = this.adPodInfo.adPosition,
    adStartTimeOffsetMs = -1.0,
    durationMs = this.duration.secondsToMilliseconds(),
    remainingTimeMs = -1.0,
    isSkippable = this.isSkippable,
    skipOffsetMs = this.skipTimeOffset.secondsToMilliseconds(),
    isFiller = false,
    adBreakInfo = this.toAdBreakInfo(),
    adVastProperties = this.toVASTProperties()
)
/**
 * Built from the pod info alone with a fixed UNDEFINED id: the pod time offset in seconds is both
 * classified into a content position and converted to ms, and the pod's max duration is converted
 * to ms.
 */
fun Ad.toAdBreakInfo() = AdBreakInfo("UNDEFINED",
    contentTimeToAdContentTimePosition(adPodInfo.timeOffset),
    adPodInfo.adPosition,
    (adPodInfo.timeOffset).secondsToMilliseconds(),
    -1.0,
    (adPodInfo.maxDuration).secondsToMilliseconds(),
    adPodInfo.totalAds,
    adPodInfo.podIndex)

fun Ad.toVASTProperties() =AdVASTProperties(
    adSystem = adSystem,
    adTitle = title,
    adId = creativeAdId,
    creativeId = creativeId,
    survey = surveyUrl,
    advertiser = advertiserName,
    description = description
)
/**
 * LOG returns the same AD_AUXILIARY_DATA_EVENT object every time with its data overwritten, so
 * anyone holding an earlier LOG event sees the newest payload. Types with no mapping, AD_PROGRESS
 * among them, become AD_UNKNOWN_EVENT, which AdsLoaderManager does not forward.
 */
fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    return when(adEvent.type) {
        AdEvent.AdEventType.LOADED -> AdTrackingEvent.ALL_ADS_LOADED_EVENT
        AdEvent.AdEventType.CUEPOINTS_CHANGED -> AdTrackingEvent.AD_CUEPOINTS_CHANGED_EVENT
        AdEvent.AdEventType.AD_PERIOD_STARTED -> AdTrackingEvent.AD_PERIOD_STARTED_EVENT
        AdEvent.AdEventType.AD_PERIOD_ENDED -> AdTrackingEvent.AD_PERIOD_ENDED_EVENT
        AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> AdTrackingEvent.AD_BREAK_FETCH_ERROR_EVENT
        AdEvent.AdEventType.AD_BREAK_READY -> AdTrackingEvent.AD_BREAK_READY_EVENT
        AdEvent.AdEventType.AD_BREAK_STARTED,
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> AdTrackingEvent.AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.AD_BREAK_ENDED,
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> AdTrackingEvent.AD_BREAK_ENDED_EVENT
        AdEvent.AdEventType.AD_BUFFERING -> AdTrackingEvent.AD_BUFFERING_EVENT
        AdEvent.AdEventType.STARTED -> AdTrackingEvent.AD_STARTED_EVENT
        AdEvent.AdEventType.COMPLETED -> AdTrackingEvent.AD_ENDED_EVENT
        AdEvent.AdEventType.FIRST_QUARTILE -> AdTrackingEvent.AD_FIRST_QUARTILE_EVENT
        AdEvent.AdEventType.MIDPOINT -> AdTrackingEvent.AD_MIDPOINT_EVENT
        AdEvent.AdEventType.THIRD_QUARTILE -> AdTrackingEvent.AD_THIRD_QUARTILE_EVENT
        AdEvent.AdEventType.PAUSED -> AdTrackingEvent.AD_PAUSED_EVENT
        AdEvent.AdEventType.RESUMED -> AdTrackingEvent.AD_RESUMED_EVENT
        AdEvent.AdEventType.SKIPPED -> AdTrackingEvent.AD_SKIPPED_EVENT
        AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> AdTrackingEvent.AD_SKIPPABLE_STATE_CHANGED_EVENT
        AdEvent.AdEventType.CLICKED -> AdTrackingEvent.AD_CLICKED_EVENT
        AdEvent.AdEventType.TAPPED -> AdTrackingEvent.AD_TAPPED_EVENT
        AdEvent.AdEventType.ICON_TAPPED -> AdTrackingEvent.AD_ICON_TAPPED_EVENT
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> AdTrackingEvent.AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        AdEvent.AdEventType.ALL_ADS_COMPLETED -> AdTrackingEvent.ALL_ADS_COMPLETED_EVENT
        AdEvent.AdEventType.LOG -> {
            AdTrackingEvent.AD_AUXILIARY_DATA_EVENT.apply {
                data = adEvent.adData
            }
        }
        else -> AdTrackingEvent.AD_UNKNOWN_EVENT
    }
}

/**
 * Any code other than 1, 2 or 4 gives OTHER.
 */
fun toFriendlyObstructionPurpose(purpose: Int): FriendlyObstructionPurpose {
    // Purpose codes: 1 video controls, 2 close ad, 3 other, 4 not visible.
    return when(purpose) {
        1 -> FriendlyObstructionPurpose.VIDEO_CONTROLS
        2 -> FriendlyObstructionPurpose.CLOSE_AD
        4 -> FriendlyObstructionPurpose.NOT_VISIBLE
        3 -> FriendlyObstructionPurpose.OTHER
        else -> FriendlyObstructionPurpose.OTHER
    }
}

/**
 * Only HLS keeps its own format; every other media type is requested as DASH.
 */
internal fun MediaType.toStreamFormat(): StreamRequest.StreamFormat {
    return when(this) {
        MediaType.HLS -> StreamRequest.StreamFormat.HLS
        else -> StreamRequest.StreamFormat.DASH
    }
}
// Maps the ui scope codes 0..3 of the overlay to the overlay purposes.
internal fun AdOverlayUIScope.toExoAdOverlayInfo() =
    when (this.uiScope) {
        // Scope codes outside 0..3 get PURPOSE_OTHER, the same as code 2.
        0 -> AdOverlayInfo.Builder(this.view,
                    AdOverlayInfo.PURPOSE_CONTROLS)
        1 -> AdOverlayInfo.Builder(this.view,
                    AdOverlayInfo.PURPOSE_CLOSE_AD)
        2 -> AdOverlayInfo.Builder(this.view,
                    AdOverlayInfo.PURPOSE_OTHER)
        3 -> AdOverlayInfo.Builder(this.view,
                    AdOverlayInfo.PURPOSE_NOT_VISIBLE)
        else -> AdOverlayInfo.Builder(this.view,
                    AdOverlayInfo.PURPOSE_OTHER)
    }.build()
