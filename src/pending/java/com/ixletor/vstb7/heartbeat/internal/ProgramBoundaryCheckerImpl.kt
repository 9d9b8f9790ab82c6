/*
 * Tracks the program under the playhead with a current program and at most one queued next
 * program. updateProgramInfo queues a new program, and updatePlayheadPosition promotes it once the
 * current program's end time is reached. Each promotion reports the new program's info to the
 * callback, or reports null if nothing was queued.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.heartbeat.internal.live.ProgramBoundaryChecker
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

class ProgramBoundaryCheckerImpl(private val internalProgramInfo: InternalProgramInfo, val boundaryChangeCallback: (ProgramInfo?) -> Unit) : ProgramBoundaryChecker {
    override var programQueue = ProgramQueue(null, null)

    init {
        programQueue.currentProgram = internalProgramInfo
    }

    override fun updatePlayheadPosition(p: Long) {
        programQueue.currentProgram?.run {
            // Reaching the end time is inclusive: with an end time of 1000, a playhead position of
            // 1000 advances.
            if (p >= programEndTime?.second!!) {
                programQueue.currentProgram = null
                programQueue.nextProgram?.run {
                    programQueue.currentProgram = this
                    programQueue.nextProgram = null
                    boundaryChangeCallback(programQueue.currentProgram?.programInfo)
                } ?: boundaryChangeCallback(null)
            }
        }
    }

    override fun updateProgramInfo(internalProgramInfo: InternalProgramInfo) {
        programQueue.currentProgram?.run {
            // Updates that have the same start time as the current program are ignored, so an
            // update with an equal start never replaces the queued program.
            if (programStartTime?.second != internalProgramInfo.programStartTime?.second) {
                programQueue.nextProgram = internalProgramInfo
            }
        } ?: run {
            programQueue.currentProgram = internalProgramInfo
            boundaryChangeCallback(programQueue.currentProgram?.programInfo)
        }
    }

}
