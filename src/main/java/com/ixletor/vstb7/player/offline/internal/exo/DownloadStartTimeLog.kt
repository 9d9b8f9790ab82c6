/*
 * Builds the dual-license-expiry log line that reports a download's start time string.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private class DownloadStartTimeLog(private val startTime: String) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Download start time: $startTime"
}
