/*
 * Formats a JSON parse-failure log message that ends by noting that an empty list is returned.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import org.json.JSONException

private class DownloadParseFailureEmptyLog(private val e: JSONException) : () -> String {
    override fun invoke() = "Download parsing failed: $e. Returning empty list."
}
