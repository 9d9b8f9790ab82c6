package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

/**
 * Tracks the live program being played and at most one queued successor, switching between them as
 * the playhead crosses program end times.
 */
internal interface ProgramBoundaryChecker {
    /**
     * Holds one current slot and one next slot. Queuing a new next program replaces the previous
     * one.
     */
    val programQueue: ProgramQueue

    /**
     * Updated the current program information of the provided ProgramQueues According to the
     * current playhead position. If the current playhead position is past the boundary of the
     * current program, the new current program will be set.
     */
    fun updatePlayheadPosition(positionMs: Long)

    /**
     * Updates the current program and/or the next program based on the provided program information.
     * Note: If a current program is set, only the next program information will be updated, and only
     * when the incoming program has a different start time than the current program.
     *
     * @param programInfo The program information.
     */
    fun updateProgramInfo(programInfo: InternalProgramInfo)
}
