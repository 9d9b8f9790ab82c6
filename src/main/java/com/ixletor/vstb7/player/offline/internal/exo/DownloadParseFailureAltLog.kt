/*
 * Formats a JSON parse-failure message that also says an empty list is returned, with no colon
 * after the prefix.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import org.json.JSONException

private class DownloadParseFailureAltLog(private val e: JSONException) : () -> String {
    override fun invoke() = "Download parsing failed $e. Returning empty list."
}
