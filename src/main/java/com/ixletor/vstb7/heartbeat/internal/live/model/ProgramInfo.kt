package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

/**
 * [StreamTimelineMetadata] implementation holding program information with string
 * start and end times.
 */
data class ProgramInfo(
    var programId: String? = null,
    var programStartTime: String? = null,
    var programEndTime: String? = null,
    var isBlackout: Boolean = false,
    var custom: Map<String, Any>? = null
) : StreamTimelineMetadata
