/*
 * Builds the log message for a failed downloads query, with the IOException's full stack trace
 * rendered by Log.getStackTraceString.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.util.Log
import java.io.IOException

private class QueryDownloadsFailedLog(private val e: IOException) : () -> String {
    override fun invoke() = "Failed to query downloads ${Log.getStackTraceString(e)}"
}
