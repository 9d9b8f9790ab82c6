/*
 * Tracks which live program is current and which is queued next, and reports each change of
 * current program through boundaryChangeCallback. The program passed to the constructor becomes
 * current without a callback. updateProgramInfo fills an empty current slot and fires the
 * callback, or queues a differently-starting program as next. updatePlayheadPosition promotes the
 * queued program once the playhead reaches the current program's end.
 */
package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

internal class ProgramBoundaryCheckerImpl(internalProgramInfo: InternalProgramInfo,
                                          val boundaryChangeCallback: (ProgramInfo?) -> Unit) :
        ProgramBoundaryChecker {
    override var programQueue = ProgramQueue(null, null)

    init {
        programQueue.currentProgram = internalProgramInfo
    }

    override fun updatePlayheadPosition(positionMs: Long) {
        // Check if current program needs update
        programQueue.currentProgram?.let { currentProgram ->
            val currentProgramEnd = currentProgram.programEndTime?.second
            // Example: the current program ends at 2000 and the next is queued; at position 2000
            // the next is promoted and its info goes to the callback. With nothing queued, the
            // callback gets null and both slots stay empty. Later playhead updates then do nothing
            // until updateProgramInfo supplies a program. The current program must carry an end
            // time here, since !! throws otherwise.
            if (positionMs >= currentProgramEnd!!) {
                programQueue.currentProgram = null
                programQueue.nextProgram?.let {
                    programQueue.currentProgram = it
                    programQueue.nextProgram = null
                    boundaryChangeCallback(programQueue.currentProgram?.programInfo)
                } ?: boundaryChangeCallback(null)
            }
        }
    }

    override fun updateProgramInfo(programInfo: InternalProgramInfo) {
        programQueue.currentProgram?.let {
            val currentProgramStart = it.programStartTime?.second
            // A program with the same start as the current one, including both starts being null,
            // is dropped. A different one silently replaces any earlier queued next, and no
            // callback fires.
            if (currentProgramStart != programInfo.programStartTime?.second) {
                programQueue.nextProgram = programInfo
            }
        } ?: run {
            programQueue.currentProgram = programInfo
            boundaryChangeCallback(programQueue.currentProgram?.programInfo)
        }
    }
}
