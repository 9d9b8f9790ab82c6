package com.ixletor.vstb7.player.internal.exo.ima.util

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdTrackingEvent.*
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import java.util.concurrent.TimeUnit

/**
 * Constant for the indication that the significant information is not known or undefined.
 */
const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

/**
 * Extension method to convert the instance of [Ad] to [AdBreakInfo].
 *
 * @return the instance of AdBreak info
 *
 * @see AdBreakInfo
 */
internal fun Ad.toAdBreakInfo(): AdBreakInfo {
    // adBreakID and remainingTimeMs are fixed placeholders because Ad carries neither. maxDuration is cut
    // to whole seconds before conversion, so 30.7 becomes 30000 ms.
    return AdBreakInfo(
        adBreakID = TEXT_VALUE_UNKNOWN,
        contentTimePosition = contentTimeToAdContentTimePosition(adPodInfo.timeOffset),
        adSequencePosition = adPodInfo.adPosition,
        adBreakStartTimeOffsetMs = adPodInfo.timeOffset * 1000,
        remainingTimeMs = -1.0,
        durationMs = TimeUnit.SECONDS.toMillis(adPodInfo.maxDuration.toLong()).toDouble(),
        totalAds = adPodInfo.totalAds,
        adBreakIndex = adPodInfo.podIndex
    )
}

/**
 * Extension method to convert the instance of [Ad] to [AdInfo].
 *
 * @return the instance of AdInfo
 *
 * @see AdBreakInfo
 * @see AdInfo
 */
internal fun Ad.toAdInfo(): AdInfo {
    // adStartTimeOffsetMs and remainingTimeMs are always -1.0 and isFiller is always false here.
    // Durations are cut to whole seconds before conversion, so 15.5 becomes 15000.0 ms.
    return AdInfo(
        adID = adId,
        sequence = adPodInfo.adPosition,
        adStartTimeOffsetMs = -1.0,
        durationMs = TimeUnit.SECONDS.toMillis(duration.toLong()).toDouble(),
        remainingTimeMs = -1.0,
        isSkippable = isSkippable,
        skipOffsetMs = TimeUnit.SECONDS.toMillis(skipTimeOffset.toLong()).toDouble(),
        isFiller = false,
        adBreakInfo = toAdBreakInfo(),
        adVastProperties = toVASTProperties()
    )
}

/**
 * Converts the given [AdEvent] to [AdTrackingEvent].
 *
 * @param adEvent the IMA ad event
 * @return the instance of AdTrackingEvent
 *
 * @see AdEvent
 * @see AdTrackingEvent
 */
internal fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    // Any type not listed here maps to AD_UNKNOWN_EVENT instead of failing.
    return when (adEvent.type) {
        AdEventType.LOADED -> ALL_ADS_LOADED_EVENT
        AdEventType.CUEPOINTS_CHANGED -> AD_CUEPOINTS_CHANGED_EVENT
        AdEventType.AD_PERIOD_STARTED -> AD_PERIOD_STARTED_EVENT
        AdEventType.AD_PERIOD_ENDED -> AD_PERIOD_ENDED_EVENT
        AdEventType.AD_BREAK_FETCH_ERROR -> AD_BREAK_FETCH_ERROR_EVENT
        AdEventType.AD_BREAK_READY -> AD_BREAK_READY_EVENT
        // Both IMA types give the same started event, and CONTENT_RESUME_REQUESTED gives the
        // matching ended event.
        AdEventType.AD_BREAK_STARTED, AdEventType.CONTENT_PAUSE_REQUESTED -> AD_BREAK_STARTED_EVENT
        AdEventType.CONTENT_RESUME_REQUESTED -> AD_BREAK_ENDED_EVENT
        AdEventType.AD_BUFFERING -> AD_BUFFERING_EVENT
        AdEventType.STARTED -> AD_STARTED_EVENT
        AdEventType.COMPLETED -> AD_ENDED_EVENT
        AdEventType.FIRST_QUARTILE -> AD_FIRST_QUARTILE_EVENT
        AdEventType.MIDPOINT -> AD_MIDPOINT_EVENT
        AdEventType.THIRD_QUARTILE -> AD_THIRD_QUARTILE_EVENT
        AdEventType.PAUSED -> AD_PAUSED_EVENT
        AdEventType.RESUMED -> AD_RESUMED_EVENT
        AdEventType.SKIPPED -> AD_SKIPPED_EVENT
        AdEventType.SKIPPABLE_STATE_CHANGED -> AD_SKIPPABLE_STATE_CHANGED_EVENT
        AdEventType.CLICKED -> AD_CLICKED_EVENT
        AdEventType.TAPPED -> AD_TAPPED_EVENT
        AdEventType.ICON_TAPPED -> AD_ICON_TAPPED_EVENT
        AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        AdEventType.ALL_ADS_COMPLETED -> ALL_ADS_COMPLETED_EVENT
        AdEventType.LOG -> {
            // The LOG payload is put into the returned event's data before it is returned.
            AD_AUXILIARY_DATA_EVENT.also { it.data = adEvent.adData }
        }
        else -> AD_UNKNOWN_EVENT
    }
}

/**
 * Extension method to convert the instance of [Ad] to [AdVASTProperties].
 *
 * @return the instance of AdVASTProperties
 *
 * @see AdVASTProperties
 */
internal fun Ad.toVASTProperties(): AdVASTProperties {
    // The first two arguments are positional, so adSystem and title must stay in the constructor's
    // order. adId takes creativeAdId, not Ad.adId.
    return AdVASTProperties(
        adSystem,
        title,
        adId = creativeAdId,
        creativeId = creativeId,
        description = description,
        advertiser = advertiserName,
        survey = surveyUrl
    )
}
