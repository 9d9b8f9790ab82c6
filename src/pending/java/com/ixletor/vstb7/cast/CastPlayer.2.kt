package com.ixletor.vstb7.cast

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo

/**
 * JSON numbers arrive as Double and are narrowed with toInt(). A missing key or a value of another
 * type makes the cast throw.
 */
private fun Map<*, *>.toAdInfo(): AdInfo = AdInfo(
    adId = this["adID"] as String,
    sequence = (this["sequence"] as Double).toInt(),
    adStartTimeOffsetMs = this["adStartTimeOffsetMs"] as Double,
    remainingTimeMs = this["remainingTimeMs"] as Double,
    durationMs = this["durationMs"] as Double,
    isSkippable = this["isSkippable"] as Boolean,
    skipOffsetMs = this["skipOffsetMs"] as Double,
    isFiller = this["isFiller"] as Boolean,
    adBreakInfo = (this["adBreakInfo"] as Map<*, *>).toAdBreakInfo()
)

private fun List<*>.toAdInfo(): List<AdInfo> = map { (it as Map<*, *>).toAdInfo() }

/**
 * Sums the ad time the playhead has already passed: whole ads ending before positionMs, plus the
 * elapsed part of the ad it is inside. Ads at 0–10000 and 30000–45000 with position 35000 give
 * 10000 + 5000 = 15000.
 */
fun advertBreakDurationsPriorTo(positionMs: Long, timeline: List<AdInfo>) =
    timeline.sumOf {
        var total = 0.0
        if (it.adStartTimeOffsetMs + it.durationMs < positionMs) {
            total += it.durationMs
        }
        if (isInAdvertBreak(positionMs, it)) {
            total += positionMs - it.adStartTimeOffsetMs
        }
        total
    }.toLong()

/**
 * The interval is half-open, so the ad's end offset is already outside it.
 */
fun isInAdvertBreak(playheadMs: Long, adBreak: AdInfo) =
    adBreak.adStartTimeOffsetMs <= playheadMs && playheadMs < adBreak.adStartTimeOffsetMs + adBreak.durationMs

internal fun Map<*, *>.toAdBreakInfo() : AdBreakInfo = AdBreakInfo(
    adBreakId = this["adBreakID"] as String,
    contentTimePosition = (this["contentTimePosition"] as String).toAdContentTimePosition(),
    adSequencePosition = (this["adSequencePosition"] as Double).toInt(),
    adBreakStartTimeOffsetMs = this["adBreakStartTimeOffsetMs"] as Double,
    remainingTimeMs = this["remainingTimeMs"] as Double,
    durationMs = this["durationMs"] as Double,
    totalAds = (this["totalAds"] as Double).toInt(),
    adBreakIndex = (this["adBreakIndex"] as Double).toInt()
)

/**
 * Values other than these three become UNKNOWN instead of failing.
 */
private fun String.toAdContentTimePosition(): AdContentTimePosition =
    when (this) {
        "preroll" -> AdContentTimePosition.PREROLL
        "midroll" -> AdContentTimePosition.MIDROLL
        "postroll" -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.UNKNOWN
    }

/**
 * If adBreakInfo is null, the series duration and count fall back to 0. Millisecond values are
 * truncated by toLong().
 */
internal fun Map<*, *>.toAdProgressInfo(): AdProgressInfo =
    (this["adInfo"] as Map<*, *>).toAdInfo().let {
        val adSeriesDuration = it.adBreakInfo?.durationMs?.toLong() ?: 0L
        val adSeriesCount = it.adBreakInfo?.totalAds ?: 0
        val adSeriesIndex = it.sequence
        val adDuration = it.durationMs.toLong()
        val adPosition = (this["progress"] as Double).toLong()
        AdProgressInfo(
            adSeriesDuration,
            adSeriesCount,
            adSeriesIndex,
            adDuration,
            adPosition
        )
    }
