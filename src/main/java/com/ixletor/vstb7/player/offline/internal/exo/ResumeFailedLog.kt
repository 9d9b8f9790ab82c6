/*
 * Builds a resume-failure log message that contains the runtime exception's stack trace from
 * stackTraceString.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.util.stackTraceString

private class ResumeFailedLog(private val e: RuntimeException) : () -> String {
    override fun invoke() = "Resume failed : ${e.stackTraceString()}"
}
