package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

/**
 * [StreamTimelineMetadata] that keeps the program times as pairs of their string form
 * and their epoch time.
 */
internal data class InternalProgramInfo(
    var programId: String? = null,

    /**
     * Start time as a pair of its string form and its epoch time.
     */
    var programStartTime: Pair<String?, Long?>? = null,

    /**
     * End time as a pair of its string form and its epoch time.
     */
    var programEndTime: Pair<String?, Long?>? = null,

    var isBlackout: Boolean = false,

    var custom: Map<String, Any>? = null
) : StreamTimelineMetadata {

    /**
     * Returns an instance of [ProgramInfo] using the string forms of the
     * [startTime][programStartTime] and [endTime][programEndTime] instead of the epoch times.
     */
    val programInfo get() = ProgramInfo(
        programId,
        programStartTime?.first,
        programEndTime?.first,
        isBlackout,
        custom
    )
}
