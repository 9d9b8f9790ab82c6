package com.ixletor.vstb7.heartbeat.internal.live.model

/**
 * Holds stream timeline event data for 360-degree live events.
 */
data class Live360DegreeStreamData(
    var streamStartTime: Pair<String?, Long?>? = null,
    var streamEndTime: Pair<String?, Long?>? = null
)
