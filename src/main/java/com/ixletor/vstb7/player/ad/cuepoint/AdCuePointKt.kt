/*
 * Turns an ad cue point into the AdBreakInfo and AdInfo models. A start offset of 0.0 is
 * classified as a preroll, -1.0 as a postroll, and any other value as a midroll. Each break is
 * built with a single ad at sequence 1, a remaining time of -1.0 and the UNDEFINED break ID.
 */
@file:JvmName("AdCuePointKt")

package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo

public const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

/**
 * The break position and index both come from the start offset, so a cue point at 15000.0 gives
 * MIDROLL with index 1.
 */
public fun AdCuePoint.toAdBreakInfo(): AdBreakInfo =
    AdBreakInfo(
        adBreakID = TEXT_VALUE_UNKNOWN,
        contentTimePosition = startTimeOffsetToAdBreakContentTimePosition(),
        adSequencePosition = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        remainingTimeMs = -1.0,
        durationMs = durationMs,
        totalAds = 1,
        adBreakIndex = defaultAdBreakIndex()
    )

/**
 * The offset must equal 0.0 or -1.0 exactly, so an offset of 0.5 falls through to index 1.
 */
public fun AdCuePoint.defaultAdBreakIndex(): Int = when {
    startTimeOffsetMs == 0.0 -> 0
    startTimeOffsetMs == -1.0 -> -1
    else -> 1
}

/**
 * This uses the same tests as defaultAdBreakIndex, so a position and its default index stay
 * consistent.
 */
public fun AdCuePoint.startTimeOffsetToAdBreakContentTimePosition(): AdContentTimePosition = when {
    startTimeOffsetMs == 0.0 -> AdContentTimePosition.PREROLL
    startTimeOffsetMs == -1.0 -> AdContentTimePosition.POSTROLL
    else -> AdContentTimePosition.MIDROLL
}

/**
 * The position and index are taken as given and are not checked against startTimeOffsetMs.
 */
public fun AdCuePoint.toAdBreakInfo(timePosition: AdContentTimePosition, adBreakIndex: Int): AdBreakInfo =
    AdBreakInfo(
        adBreakID = TEXT_VALUE_UNKNOWN,
        contentTimePosition = timePosition,
        adSequencePosition = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        remainingTimeMs = -1.0,
        durationMs = durationMs,
        totalAds = 1,
        adBreakIndex = adBreakIndex
    )

/**
 * The start offset and duration are read from adBreakInfo, not from the cue point. A null
 * isSkippable becomes false, while a null skipOffsetMs stays null.
 */
public fun AdCuePoint.toAdInfo(adBreakInfo: AdBreakInfo): AdInfo =
    AdInfo(
        adID = id ?: TEXT_VALUE_UNKNOWN,
        sequence = 1,
        adStartTimeOffsetMs = adBreakInfo.adBreakStartTimeOffsetMs,
        durationMs = adBreakInfo.durationMs,
        remainingTimeMs = -1.0,
        isSkippable = isSkippable ?: false,
        skipOffsetMs = skipOffsetMs,
        adBreakInfo = adBreakInfo
    )
