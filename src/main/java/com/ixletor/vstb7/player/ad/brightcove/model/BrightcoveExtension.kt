/*
 * Holds optional content details for a Brightcove ad: URI, durations, session and thumbnail.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

data class BrightcoveExtension(
    val contentURI: String?,
    val contentDurationMs: Double?,
    val contentTimelineDurationMs: Double?,
    val sessionID: String?,
    val thumbnail: Thumbnail?
)
