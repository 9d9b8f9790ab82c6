/*
 * Holds the cue patterns, time conversions and timeline helpers that the WebVTT thumbnail parser
 * relies on. Timestamps are turned into milliseconds, and the parsed list is repacked so the
 * ranges run back to back from zero. Lookups then map a playback position to an entry, either by a
 * linear scan or by a binary search that assumes the ranges are sorted by their end. One shared
 * logger serves these helpers.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

const val WEBVTT_HEADER: String = "WEBVTT"

/**
 * Groups 1 and 2 hold the MM:SS.f start and end times; group 3 holds the URL line that follows.
 */
const val WEBVTT_TIME_FORMAT: String = "(?m)^(\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"

const val WEBVTT_EXTENDED_TIME_FORMAT: String = "(?m)^(\\d{2}:\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"

const val WEBVTT_EXTENDED_TIME_FORMAT_PATTERN: String = "^(\\d{2}:\\d{2}:\\d{2}\\.\\d+)"

const val WEBVTT_DOCUMENT_RETRIEVAL_FAILURE: Int = 0xE01

/**
 * Built once, when this file's top-level members are first used, and shared by every caller of
 * getDefaultWebVTTLogger.
 */
private val defaultWebVTTLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_WEBVTT_UTILS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

fun isISOExtendedLocalTimeFormat(webVTTThumbnailContent: String): Boolean {
    var isISOExtendedLocalTimeFormatFlag = false

    val webvttExtendedRegexPattern = Regex(WEBVTT_EXTENDED_TIME_FORMAT_PATTERN)
    // Keeps scanning after a hit, so the result is true if any line starts with an HH:MM:SS.f
    // timestamp.
    webVTTThumbnailContent.byteInputStream().bufferedReader().forEachLine {
        if (webvttExtendedRegexPattern.containsMatchIn(it)) {
            isISOExtendedLocalTimeFormatFlag = true
        }
    }

    return isISOExtendedLocalTimeFormatFlag
}

fun isWebVTTHeaderLine(webVTTThumbnailContent: String): Boolean {
    // Only the first line is read; an empty string gives null and so returns false.
    val header = webVTTThumbnailContent.byteInputStream().bufferedReader().readLine()
    return header?.startsWith(WEBVTT_HEADER) ?: false
}

fun parseTimeStringFormatToMilliseconds(time: String): Long {
    // Example: '01:05.250' splits into 01, 05 and 250, giving 60000 + 5000 + 250 = 65250. The
    // fraction digits are added as a plain count of milliseconds.
    val splittedTimeString = time.split(":", ".")
    return TimeUnit.MINUTES.toMillis(splittedTimeString[0].toLong()) +
            TimeUnit.SECONDS.toMillis(splittedTimeString[1].toLong()) +
            splittedTimeString[2].toLong()
}

fun parseExtendedTimeStringFormatToMilliseconds(time: String): Long {
    // Example: '01:02:03.250' gives 3600000 + 120000 + 3000 + 250 = 3723250.
    val splittedTimeString = time.split(":", ".")
    return TimeUnit.HOURS.toMillis(splittedTimeString[0].toLong()) +
            TimeUnit.MINUTES.toMillis(splittedTimeString[1].toLong()) +
            TimeUnit.SECONDS.toMillis(splittedTimeString[2].toLong()) +
            splittedTimeString[3].toLong()
}

/**
 * Keeps each entry's length but drops the gaps between entries: 10000..15000 and 20000..25000
 * become 0..5000 and 5000..10000. Neighbouring entries share an endpoint because LongRange is
 * inclusive.
 */
fun maybeCompactTimelineWithAds(timeline: List<WebVTTThumbnailMetadata>): List<WebVTTThumbnailMetadata> {
    var adOffset = 0L
    return timeline.map {
        val endTimeOffsetAndAdsSize = it.thumbnailTimeRange.last - it.thumbnailTimeRange.first
        val metadata = WebVTTThumbnailMetadata((adOffset..endTimeOffsetAndAdsSize + adOffset), it.thumbnailURL)
        adOffset += endTimeOffsetAndAdsSize
        metadata
    }
}

fun getThumbnailURL(positionMs: Long, thumbnails: List<WebVTTThumbnailMetadata>): String? {
    // Linear scan; at a shared endpoint the earlier entry wins.
    return thumbnails.firstOrNull { it.thumbnailTimeRange.contains(positionMs) }?.thumbnailURL
}

/**
 * Returns -1 when the position lies past the end of the last range. Otherwise it finds the first
 * entry whose end is at or after the position and returns it if it contains the position; if not,
 * it returns the entry before it, or 0 when there is none. Example: with 0..100 and 200..300,
 * position 150 returns 0 and position 250 returns 1. Entries must be sorted by range end.
 */
fun customBinarySearch(positionMs: Long, thumbnails: List<WebVTTThumbnailMetadata>): Int {

    // last() throws on an empty list, so at least one entry is required.
    val lastElement = thumbnails.last()
    if (lastElement.thumbnailTimeRange.last < positionMs) {
        return -1
    }

    var low = 0
    var high = thumbnails.size - 1

    var match = 0

    while (low <= high) {
        val mid = (low + high) ushr 1
        if (thumbnails[mid].thumbnailTimeRange.last < positionMs) {
            low = mid + 1
        } else {
            high = mid - 1
        }
    }

    // After the loop, high+1 is the first index whose end is not below the position; high is -1
    // when that index is 0.
    val midIndex = high + 1
    val midElement = thumbnails.getOrNull(midIndex)
    if (midElement != null && midElement.thumbnailTimeRange.contains(positionMs)) {
        match = midIndex
    } else if (high != -1) {
        match = high
    }

    return match
}

fun getDefaultWebVTTLogger(): Logger {
    return defaultWebVTTLogger
}
