/*
 * Builds a download parse-failure log message from the JSON exception's string form.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import org.json.JSONException

private class DownloadParseErrorLogH(private val e: JSONException) : () -> String {
    override fun invoke() = "Download parsing failed: $e"
}
