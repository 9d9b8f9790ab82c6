/*
 * Timeline metadata for an ad cue, with its duration in milliseconds and optional inline or remote
 * VAST data.
 */
package com.ixletor.vstb7.player.triton.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

data class AdCuePointMetadata(
    val adID: String?,
    val adType: String?,
    val adTitle: String,
    val adDurationMs: Long,
    val vastInline: String?,
    val vastRemote: String?
) : StreamTimelineMetadata
