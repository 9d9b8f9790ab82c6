/*
 * Maps ad break offsets onto stream positions for a timeline where ad break durations are spliced
 * into the stream, and answers playhead questions against that timeline. Most functions build the
 * offset-to-stream map with getAdBreaksContentToStreamStartPositionMapping and keep only the
 * midroll breaks. They then test each break's stream interval, from start inclusive to start plus
 * duration exclusive, against a playhead. Timeline order matters throughout: the map accumulates
 * durations in list order, and "first" or "last" results mean first or last in that order. No
 * state is kept between calls, and every call rebuilds the map.
 */
package com.ixletor.vstb7.player.ad.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition

/**
 * Logger created from the platform factory with its own tag, the default verbose level and
 * call-site prefixes on each line.
 */
val policyLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("ADS_PLAYBACK_POLICY")
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    prefixCallSiteInfo(true)
}

/**
 * Find the first Midroll AdBreak start position prior to target playhead position.
 */
fun findFirstMidrollAdBreakStartPositionPriorTo(currentPlayheadPositionMs: Long, absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, watchedMidrollAdBreaks: List<AdBreakInfo>): Double {

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val pendingMidrollAdBreaks = mutableListOf<Double>()

    // Watched breaks are matched by content offset alone, so any watched entry with the same
    // offset excludes the break.
    midrollAdBreaks.forEach { adBreak ->
        if (!watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            // The stream start falls back to the raw content offset when the map has no entry. The
            // error below is logged whenever the two values are equal, which includes that
            // fallback case.
            var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

            if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
            }

            val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

            // A break is pending if it ends strictly between the current and absolute playheads,
            // or if the absolute playhead lies inside it. Example: with current 50000, absolute
            // 200000 and a break from 90000 lasting 20000, the end of 110000 lies between them, so
            // 90000 is collected.
            if ((adBreakEndPositionMs > currentPlayheadPositionMs.toDouble() && adBreakEndPositionMs < absolutePlayheadPositionMs.toDouble())
                || (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs)) {
                pendingMidrollAdBreaks += adBreakStartPositionMs
            }
        }
    }

    // The result is the earliest pending break in timeline order, or 0.0 when none qualifies, so
    // 0.0 also stands for "no break".
    return if (pendingMidrollAdBreaks.isNotEmpty()) {
        pendingMidrollAdBreaks.first()
    } else {
        0.0
    }
}

/**
 * Find the first Midroll AdBreak start position prior to target playhead position.
 */
fun findFirstMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Double {

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAdBreaks.forEach { adBreak ->
        var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // Returns the first midroll in timeline order that has already ended before the playhead
        // or contains it. Unlike the four-argument overload, watched breaks are not excluded.
        if (adBreakEndPositionMs < absolutePlayheadPositionMs.toDouble() || (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs)) {
            return adBreakStartPositionMs
        }
    }

    return 0.0
}

/**
 * Find accumulated durations of all AdBreaks prior to target content position.
 */
fun findAdBreakDurationsPriorTo(contentPositionMs: Long, timeline: List<AdBreakInfo>): Long =
    sumPrerollAndMidrollDurations(contentPositionMs, timeline) { adBreak ->
        adBreak.adBreakStartTimeOffsetMs < contentPositionMs
    }

/**
 * Find accumulated durations of all AdBreaks that ended before the target stream position, for
 * timelines whose offsets are stream positions.
 */
fun findAdBreakDurationsEndedBefore(streamPositionMs: Long, timeline: List<AdBreakInfo>): Long =
    sumPrerollAndMidrollDurations(streamPositionMs, timeline) { adBreak ->
        adBreak.adBreakStartTimeOffsetMs + adBreak.durationMs < streamPositionMs
    }

/**
 * Shared body of the two offset-based sums. The preroll is always counted in full, and the
 * predicate decides which midrolls count. Postroll breaks are never added.
 */
private fun sumPrerollAndMidrollDurations(
    positionMs: Long,
    timeline: List<AdBreakInfo>,
    isMidrollCounted: (AdBreakInfo) -> Boolean
): Long {

    // A position of zero short-circuits to 0, so the preroll is not counted there either.
    if (positionMs == 0L) {
        return 0L
    }

    // Only the first preroll in the timeline is counted. Each duration is truncated to Long before
    // it is added.
    var totalAdBreakDuration = (findPrerollAdBreak(timeline)?.durationMs?.toLong() ?: 0L)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    midrollAdBreaks.forEach { adBreak ->
        if (isMidrollCounted(adBreak)) {
            totalAdBreakDuration += adBreak.durationMs.toLong()
        }
    }

    return totalAdBreakDuration
}

/**
 * Find accumulated durations of all AdBreaks prior to target playhead position.
 */
fun findAdBreakDurationsPriorToPlayheadPosition(playheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {

    // Unlike the offset-based sums, this one compares midrolls by their mapped stream positions,
    // and it can add part of a break.
    if (playheadPositionMs == 0L) {
        return 0L
    }

    var totalAdBreakDuration = (findPrerollAdBreak(timeline)?.durationMs?.toLong() ?: 0L)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAdBreaks.forEach { adBreak ->

        var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // A break ending exactly at the playhead falls into this branch and counts in full.
        // Example: a break from 90000 lasting 20000 with the playhead at 110000 adds 20000.
        if (adBreakEndPositionMs <= playheadPositionMs.toDouble()) {
            totalAdBreakDuration += adBreak.durationMs.toLong()
        } else if (adBreakStartPositionMs <= playheadPositionMs && playheadPositionMs <= adBreakEndPositionMs) {
            totalAdBreakDuration += playheadPositionMs - adBreakStartPositionMs.toLong()
        }
    }

    return totalAdBreakDuration
}

/**
 * Find accumulated duration of all available AdBreaks.
 */
fun findAllAdBreaksDuration(timeline: List<AdBreakInfo>): Long {

    // Sums every break in the timeline, whatever its position, truncating each duration. An empty
    // timeline gives 0.
    var totalAdBreakDuration = 0L

    timeline.forEach { adBreak ->
        totalAdBreakDuration += adBreak.durationMs.toLong()
    }

    return totalAdBreakDuration
}

/**
 * Check the availability of a Midroll AdBreak right after the target playhead position.
 */
fun findClosestMidrollAdBreakForPlayhead(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, lookAheadAdBreakStartPositionMs: Long): AdBreakInfo? {

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    midrollAdBreaks.forEach { adBreak ->

        val adBreakStartPositionMs = (startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs).toLong()

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs.toLong()) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        // The window is closed at both ends, and lookAheadAdBreakStartPositionMs is its length.
        // Example: playhead 85000 and look-ahead 10000 accept a break starting at 90000, which is
        // inside 85000 to 95000. The first match in timeline order wins.
        if (absolutePlayheadPositionMs <= adBreakStartPositionMs && adBreakStartPositionMs <= absolutePlayheadPositionMs + lookAheadAdBreakStartPositionMs) {
            return adBreak
        }
    }

    return null
}

/**
 * Find the last Midroll AdBreak start position prior to target playhead position.
 */
fun findLastMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, watchedMidrollAdBreaks: List<AdBreakInfo>): Double {

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val pendingMidrollAdBreaks = mutableListOf<Double>()

    midrollAdBreaks.forEach { adBreak ->
        if (!watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

            if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
            }

            val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

            // This uses the same test as the two-argument "first" overload, but it skips watched
            // breaks and keeps every match so the last one can be returned.
            if ((adBreakEndPositionMs < absolutePlayheadPositionMs.toDouble() || (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs))) {
                pendingMidrollAdBreaks += adBreakStartPositionMs
            }
        }
    }

    return if (pendingMidrollAdBreaks.isNotEmpty()) {
        pendingMidrollAdBreaks.last()
    } else {
        0.0
    }
}

/**
 * Find end positions of Midroll AdBreaks.
 */
fun findMidrollAdBreakEndPositionsAfter(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, midrollAdBreaks: List<AdBreakInfo>, skipFirst: Boolean = false, skipLast: Boolean = false): List<Double> {

    // skipFirst wins when both flags are set, so at most one break is dropped.
    val selectedMidrollAdBreaks = if (skipFirst) {
        midrollAdBreaks.drop(1)
    } else if (skipLast) {
        midrollAdBreaks.dropLast(1)
    } else {
        midrollAdBreaks
    }

    if (selectedMidrollAdBreaks.isEmpty()) {
        return emptyList()
    }

    // Breaks come from the midrollAdBreaks argument without filtering by type. The timeline only
    // supplies the offset-to-stream map, so a break missing from it uses its raw offset.
    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreakEndPositions = mutableListOf<Double>()

    selectedMidrollAdBreaks.forEach { adBreak ->
        val adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        // Only breaks starting at or after the playhead are kept, and each contributes its stream
        // end position in input order.
        if (adBreakStartPositionMs >= absolutePlayheadPositionMs) {
            midrollAdBreakEndPositions += adBreakStartPositionMs + adBreak.durationMs
        }
    }

    return midrollAdBreakEndPositions
}

/**
 * Find if currently in Midroll AdBreak and, if so, identify AdBreak end position.
 */
fun findMidrollAdBreakEndPriorToIfInAdBreak(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    midrollAdBreaks.forEach { adBreak ->
        val adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // The end is exclusive, so a playhead exactly at a break's end counts as outside it. A
        // returned end is truncated to Long, and 0 means the playhead is in no midroll.
        if (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs) {
            return adBreakEndPositionMs.toLong()
        }
    }

    return 0L
}

/**
 * Find the Midroll AdBreak start position prior to target playhead position.
 */
fun findMidrollAdBreakStartPositionsPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, watchedMidrollAdBreaks: List<AdBreakInfo> = emptyList()): List<Double> {

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val pendingMidrollAdBreaks = mutableListOf<Double>()

    midrollAdBreaks.forEach { adBreak ->
        if (!watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            val adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

            if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
            }

            // The test uses the start only, so a break containing the playhead is included as well
            // as breaks fully behind it. The results stay in timeline order.
            if (adBreakStartPositionMs <= absolutePlayheadPositionMs) {
                pendingMidrollAdBreaks += adBreakStartPositionMs
            }
        }
    }

    return pendingMidrollAdBreaks
}

/**
 * Find Midroll AdBreak start position of the last Ad Break prior to current playhead position.
 */
fun findMidrollAdBreakStartPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    // A result of 0 means no midroll is behind or around the playhead.
    var midrollAdBreakStartPositionMs = 0L

    midrollAdBreaks.forEach { adBreak ->
        var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // A break that contains the playhead ends the search at once with its start.
        if (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs) {
            midrollAdBreakStartPositionMs = adBreakStartPositionMs.toLong()
            return midrollAdBreakStartPositionMs
        } else {
            // Otherwise the start of the latest break in timeline order that ended strictly before
            // the playhead is remembered. A break ending exactly at the playhead is not counted.
            if (adBreakEndPositionMs < absolutePlayheadPositionMs) {
                midrollAdBreakStartPositionMs = adBreakStartPositionMs.toLong()
            }
        }
    }

    return midrollAdBreakStartPositionMs
}

/**
 * Find Midroll AdBreaks between current and target playhead position.
 */
fun findMidrollAdBreaksAfter(absolutePlayheadInitialPositionMs: Long, absolutePlayheadTargetPositionMs: Long, timeline: List<AdBreakInfo>): List<AdBreakInfo> {

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreaksBetween = mutableListOf<AdBreakInfo>()

    midrollAdBreaks.forEach { adBreak ->
        val adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // Keeps breaks starting before the initial position that either contain the target or
        // start after it. This selects the breaks between target and initial when the target lies
        // earlier. Example: initial 300000 and target 100000 keep a break from 90000 to 110000 and
        // one at 170000, but not one at 350000.
        if ((adBreakStartPositionMs <= absolutePlayheadTargetPositionMs && absolutePlayheadTargetPositionMs < adBreakEndPositionMs || adBreakStartPositionMs > absolutePlayheadTargetPositionMs)
                && adBreakStartPositionMs < absolutePlayheadInitialPositionMs) {
            midrollAdBreaksBetween += adBreak
        }
    }

    return midrollAdBreaksBetween
}

/**
 * Find the Preroll AdBreak based on provided timeline.
 */
fun findPrerollAdBreak(timeline: List<AdBreakInfo>): AdBreakInfo? = timeline.firstOrNull {it.contentTimePosition == AdContentTimePosition.PREROLL }

/**
 * Content to stream mapping for all available AdBreaks.
 */
fun getAdBreaksContentToStreamStartPositionMapping(timeline: List<AdBreakInfo>): Map<Double, Double> {
    // Keys are content offsets and values are stream starts. Duplicate offsets overwrite each
    // other, so the last break in list order wins.
    val startPositionMap = mutableMapOf<Double, Double>()

    var prerollDuration = 0.0

    timeline.forEach { adBreak ->
        when (adBreak.contentTimePosition) {
            // The preroll maps to itself and replaces the running total with its own duration. Any
            // breaks listed before it therefore stop contributing.
            AdContentTimePosition.PREROLL -> {
                startPositionMap[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs
                prerollDuration = adBreak.durationMs
            }
            // Each midroll or postroll is shifted by the durations accumulated so far. Example: a
            // preroll lasting 30000, then a midroll at 60000 lasting 20000, maps the midroll to
            // 90000. A later midroll at 120000 then maps to 170000.
            AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                startPositionMap[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs + prerollDuration
                prerollDuration += adBreak.durationMs
            }
            else -> {}
        }
    }

    return startPositionMap
}

/**
 * Check the availability of a Preroll AdBreak.
 */
fun hasPrerollAdBreak(timeline: List<AdBreakInfo>) = (findPrerollAdBreak(timeline) != null)

/**
 * Check if absolute content stream playhead position falls in Midroll AdBreak range.
 */
fun isInAdBreak(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Boolean {

    val startPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val midrollAdBreaks = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

    midrollAdBreaks.forEach { adBreak ->
        var adBreakStartPositionMs = startPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs

        if (adBreakStartPositionMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} "}
        }

        val adBreakEndPositionMs = adBreakStartPositionMs + adBreak.durationMs

        // Only midrolls are checked, so a playhead inside the preroll or a postroll returns false.
        if (adBreakStartPositionMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionMs) {
            return true
        }
    }

    return false
}
