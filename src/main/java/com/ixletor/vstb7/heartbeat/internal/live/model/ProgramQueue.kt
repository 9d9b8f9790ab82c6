package com.ixletor.vstb7.heartbeat.internal.live.model

/**
 * Holds the current and the next program.
 */
internal data class ProgramQueue(
    var currentProgram: InternalProgramInfo?,
    var nextProgram: InternalProgramInfo?
)
