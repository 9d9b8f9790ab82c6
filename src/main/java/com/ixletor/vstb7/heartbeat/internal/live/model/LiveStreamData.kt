package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.heartbeat.model.OverflowMode

/**
 * Holds stream timeline event data for regular (i.e. non 360-degree) live events.
 */
internal data class LiveStreamData(
    var streamStartTime: Pair<String?, Long?>? = null,
    var streamEndTime: Pair<String?, Long?>? = null,
    var eventType: String? = null,
    var overflowMode: OverflowMode? = null
)
