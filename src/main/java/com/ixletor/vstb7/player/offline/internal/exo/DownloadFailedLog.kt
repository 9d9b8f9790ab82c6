/*
 * Builds a download-failure log message that holds the exception's full stack trace as text.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.util.Log

private class DownloadFailedLog(private val e: Exception) : () -> String {
    override fun invoke() = "Download failed: ${Log.getStackTraceString(e)}"
}
