package com.ixletor.vstb7.player.ima.model

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint

/**
 * This is the IMA implementation of [AdCuePoint].
 *
 * IMAAdCuePoint is immutable.
 *
 * [id] unique ID for the cue point
 * [durationMs] duration of the cue point in milliseconds
 * [startTimeOffsetMs] start time offset of the cue point in milliseconds
 * [isSkippable] if the cue point is skippable
 * [skipOffsetMs] offset from the start when the ad can be skipped, -1.0 by default
 */
data class IMAAdCuePoint(override val id: String? = null,
                         override val durationMs: Double,
                         override val startTimeOffsetMs: Double,
                         override val isSkippable: Boolean? = null,
                         override val skipOffsetMs: Double? = -1.0) : AdCuePoint
