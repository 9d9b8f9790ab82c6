/*
 * Formats the "Download parsing failed" log text from the given JSON exception.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import org.json.JSONException

private class ResumeParseFailureLog(private val e: JSONException) : () -> String {
    override fun invoke() = "Download parsing failed: $e"
}
